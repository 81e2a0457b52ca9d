package ralvivex.android.data.model.remote.model

/**
 * Both are nullable, while GetTokenRequest requires non-null DeviceUuid and Secret.
 */
class PairingResponse(status: String?, errors: List<RemoteError>?, val DeviceUuid: String?, val Secret: String?) : DefaultResponse(status, errors) {

}
