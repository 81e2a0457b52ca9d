/*
 * Token response adding nullable date info and token to status and errors.
 */
package ralvivex.android.data.model.remote.model

class GetTokenResponse(status: String?, errors: List<RemoteError>?, val Dateinfo: DateInfo?, val token: String?) : DefaultResponse(status, errors) {

}
