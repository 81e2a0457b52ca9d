/*
 * Combines an optional mode with an optional list of restriction rules.
 */
package ralvivex.android.data.model.remote.model

data class TimeRestriction(
    val trMode: TimeRestrictionMode?,
    val timeRestrictions: List<TimeRestrictionRule>?,
)
