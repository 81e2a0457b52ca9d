/*
 * Open base class for responses; Gson fills ack from the JSON key "Ack".
 */
package ralvivex.android.data.model.remote.model

import com.google.gson.annotations.SerializedName

open class DefaultResponse(
    @SerializedName("Ack") val ack: String?,
    val errors: List<RemoteError>?
)
