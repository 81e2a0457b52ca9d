/*
 * Extends DefaultResponse with a nullable result list and passes ack and errors up to the base.
 */
package ralvivex.android.data.model.remote.model

class DownloadResponse(
    ack: String?,
    errors: List<RemoteError>?,
    val result: List<DownloadResult>?
) : DefaultResponse(ack, errors)
