/*
 * Pairs an optional message with an optional code, both nullable strings.
 */
package ralvivex.android.data.model.remote.model

data class RemoteError(
    val msg: String?,
    val code: String?,
)
