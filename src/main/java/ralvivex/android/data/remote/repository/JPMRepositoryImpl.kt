/*
 * Turns each JPMApi call into a Kotlin Result through mapApiRequestToResult, adding a Bearer
 * prefix to tokens. The helper checks the HTTP status, then the ack field of DefaultResponse
 * bodies, and maps failures and thrown exceptions to XError.
 */
package ralvivex.android.data.remote.repository

import ralvivex.android.data.model.UserProfile
import ralvivex.android.data.model.remote.api.JPMApi
import ralvivex.android.data.model.remote.model.ACK_FAIL
import ralvivex.android.data.model.remote.model.ACK_OK
import ralvivex.android.data.model.remote.model.DefaultResponse
import ralvivex.android.data.model.remote.model.DownloadRequest
import ralvivex.android.data.model.remote.model.DownloadResponse
import ralvivex.android.data.model.remote.model.GetMessengerUrlResponse
import ralvivex.android.data.model.remote.model.GetTokenRequest
import ralvivex.android.data.model.remote.model.GetTokenResponse
import ralvivex.android.data.model.remote.model.PairingRequest
import ralvivex.android.data.model.remote.model.PairingResponse
import ralvivex.android.data.model.remote.model.XError
import ralvivex.android.data.model.remote.repository.JPMRepository
import retrofit2.Response

class JPMRepositoryImpl(private val jpmApi: JPMApi) : JPMRepository {

    override suspend fun pairing(request: PairingRequest): Result<PairingResponse> = mapApiRequestToResult {
        jpmApi.pairing(request)
    }

    override suspend fun getToken(request: GetTokenRequest): Result<GetTokenResponse> = mapApiRequestToResult {
        jpmApi.getToken(request)
    }

    override suspend fun download(request: DownloadRequest, token: String): Result<DownloadResponse> = mapApiRequestToResult {
        jpmApi.download(request, "Bearer $token")
    }

    override suspend fun getMessengerUrl(profile: UserProfile, token: String):
            Result<GetMessengerUrlResponse> = mapApiRequestToResult {
        jpmApi.getMessengerUrl(profile.xid, "Bearer $token")
    }
}

suspend fun <ResponseModel> mapApiRequestToResult(
    apiCall: suspend () -> Response<ResponseModel>
): Result<ResponseModel> {
    // The returns inside are non-local because runCatching is inline, so runCatching only matters
    // when something throws.
    return runCatching {
        val response = apiCall()
        if (response.isSuccessful) {
            // A DefaultResponse body's ack decides success even on a 2xx status, while other body
            // types succeed on status alone.
            return if ((response.body() is DefaultResponse)) {
                val bodyResponse = response.body() as DefaultResponse
                if (bodyResponse.ack == ACK_OK) {
                    Result.success(response.body()!!)
                } else if (bodyResponse.errors.isNullOrEmpty()) {
                    if (bodyResponse.ack == ACK_FAIL) {
                        Result.failure(XError("", "wrongCode"))
                    } else {
                        Result.failure(XError("", ""))
                    }
                } else {
                    // Only the first listed error is reported.
                    Result.failure(
                        XError(
                            errorMessage = bodyResponse.errors?.first()?.msg,
                            errorCode = bodyResponse.errors?.first()?.code
                        )
                    )
                }
            } else {
                // A null body throws at !!, and the getOrElse below turns that into code 900.
                Result.success(response.body()!!)
            }
        } else {
            // Non-2xx status: for example, a 404 gives errorCode "404" with the HTTP status
            // message.
            return Result.failure(
                XError(
                    errorMessage = response.message(),
                    errorCode = "${response.code()}"
                )
            )
        }
    }.getOrElse { Result.failure(XError(errorMessage = it.message, errorCode = "900")) }
}
