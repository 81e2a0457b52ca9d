package ralvivex.android.data.model.remote.model

/**
 * The messenger address the manager hands out for a child.
 */
data class GetMessengerUrlResult(
    val url: String?,
)
