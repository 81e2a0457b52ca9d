/*
 * Messenger URL response: shared status and errors plus optional result list.
 */
package ralvivex.android.data.model.remote.model

class GetMessengerUrlResponse(status: String?, errors: List<RemoteError>?, val result: List<GetMessengerUrlResult>?) : DefaultResponse(status, errors) {

}
