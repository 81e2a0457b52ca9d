/*
 * Holds an application's name, the group names it belongs to and its own time restriction.
 */
package ralvivex.android.data.model.remote.model

data class Application(
    val name: String,
    val groups: List<String>,
    val timeRestriction: TimeRestriction
)
