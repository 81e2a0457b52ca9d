/*
 * Pairing response; Gson maps JSON keys DeviceUuid and Secret to nullable deviceUuid and secret.
 */
package ralvivex.android.data.model.remote.model

import com.google.gson.annotations.SerializedName

class PairingResponse(status: String?, errors: List<RemoteError>?, @SerializedName("DeviceUuid") val deviceUuid: String?, @SerializedName("Secret") val secret: String?) : DefaultResponse(status, errors) {

}
