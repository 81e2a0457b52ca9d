package ralvivex.android.data.model.remote.model

/**
 * Open so DownloadResponse can extend it; both fields may be null.
 */
open class DefaultResponse(
    val Ack: String?,
    val errors: List<RemoteError>?
)
