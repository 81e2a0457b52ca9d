/*
 * Describes one time rule; only freeblock cannot be null.
 */
package ralvivex.android.data.model.remote.model

data class TimeRestrictionRule(
    val weekday: TimeRestrictionWeekday?,
    val minutesContingent: Int?,
    val freeblock24: String?,
    val freeblock: String,
)
