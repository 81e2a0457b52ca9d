/*
 * Pairs the device with a remote service through JPMRepository, stores the returned device UUID
 * and secret in SecureDataStoreManager, and uses them to fetch a session token that authorizes
 * download and messenger-URL requests. pair() has to succeed first, since getToken() reads both
 * stored values. The token is cached in memory, and the request methods fetch it only while it is
 * null. The J-suffixed variants wrap the suspend calls in CompletableFuture, so a failed Result
 * reaches the caller as null.
 */
package ralvivex.android.jpm

import android.os.Build

import java.util.UUID
import java.util.concurrent.CompletableFuture

import ralvivex.android.data.SecureDataStoreManager
import ralvivex.android.data.model.UserProfile
import ralvivex.android.data.model.remote.model.DownloadRequest
import ralvivex.android.data.model.remote.model.DownloadResponse
import ralvivex.android.data.model.remote.model.GetMessengerUrlResponse
import ralvivex.android.data.model.remote.model.GetTokenRequest
import ralvivex.android.data.model.remote.model.GetTokenResponse
import ralvivex.android.data.model.remote.model.PairingRequest
import ralvivex.android.data.model.remote.model.PairingResponse
import ralvivex.android.data.model.remote.repository.JPMRepository
import ralvivex.android.utils.SK_DEVICESECRET
import ralvivex.android.utils.SK_DEVICEUUID

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future

class JPManager constructor(
    private val jpmRepository: JPMRepository,
    private val dataStoreManager: SecureDataStoreManager,
){

    /**
     * Held only in memory and set only by a successful getToken, so it is lost when this instance
     * is discarded.
     */
    var token: String? = null

    fun getUUID(): String? = dataStoreManager.readString(SK_DEVICEUUID)

    fun isJPMManagerPaired(): Boolean {
        // Pairing status depends only on the stored secret, and the UUID is not checked.
        return !secret.isNullOrEmpty()
    }

    val secret: String? get() = dataStoreManager.readString(SK_DEVICESECRET)

    suspend fun pair(code:String) : Result<PairingResponse> {

        // Reads the UUID stored under SK_DEVICEUUID and creates and stores a random one first if
        // none exists.
        val serialNo = generateVendorSerialNo()
        val model = Build.PRODUCT
        val deviseName = getDeviceName()

        val request = PairingRequest(code, serialNo, model, deviseName)


        // Each field is written only when the call succeeded and that field is non-null, so a
        // response can update one key and leave the other as it was.
        return jpmRepository.pairing(request).also { result ->
            result.getOrNull()?.deviceUuid?.let {
                dataStoreManager.writeString(SK_DEVICEUUID, it)
            }

            result.getOrNull()?.secret?.let {
                dataStoreManager.writeString(SK_DEVICESECRET, it)
            }
        }
    }

    suspend fun getToken(): Result<GetTokenResponse> {

        // A missing UUID or secret returns a failure with an empty Throwable before any request is
        // made.
        val deviceId = getUUID() ?: return Result.failure(Throwable())
        val secret = secret ?: return Result.failure(Throwable())

        val request = GetTokenRequest(deviceId, secret, "de")

        return jpmRepository.getToken(request).also {  result ->
            result.getOrNull()?.token?.let { token = it }
        }
    }

    suspend fun download(): Result<DownloadResponse> {
        // The Result of getToken is discarded, and only whether it set token decides the next
        // line.
        if (token == null) { getToken() }
        val currentToken = token ?: return Result.failure(Throwable())

        return jpmRepository.download(DownloadRequest(), currentToken)
    }

    /**
     * Runs in GlobalScope, so the work is not bound to the caller's lifecycle.
     */
    fun downloadJ(): CompletableFuture<DownloadResponse?> = GlobalScope.future {
        download().getOrNull()
    }

    suspend fun getMessengerUrl(userProfile: UserProfile): Result<GetMessengerUrlResponse> {
        if (token == null) { getToken() }
        val currentToken = token ?: return Result.failure(Throwable())

        return jpmRepository.getMessengerUrl(userProfile, currentToken)
    }

    fun getMessengerUrlJ(userProfile: UserProfile): CompletableFuture<GetMessengerUrlResponse?> = GlobalScope.future {
        getMessengerUrl(userProfile).getOrNull()
    }

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // For example, manufacturer "Acme" with model "Acme X1" gives "Acme X1", while model "X1"
        // gives "Acme X1".
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    private fun getSerial(): String {
        // The first pairing attempt stores a random UUID under the same key that pair() later
        // overwrites with the server's deviceUuid.
        return dataStoreManager.readString(SK_DEVICEUUID) ?: UUID.randomUUID().toString().also { uuid ->
            dataStoreManager.writeString(SK_DEVICEUUID, uuid)
        }
    }

    private fun generateVendorSerialNo(): String {
        // Keeps the text after the last hyphen, so a UUID ending in "-0123456789ab" yields
        // "jusprog-id-0123456789ab".
        return "jusprog-id-" + getSerial().split("-").last()
    }

}
