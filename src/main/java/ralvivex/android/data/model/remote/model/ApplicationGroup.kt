/*
 * Pairs a group name with the time restriction applied to it.
 */
package ralvivex.android.data.model.remote.model

data class ApplicationGroup(
    val name: String,
    val timeRestriction: TimeRestriction
)
