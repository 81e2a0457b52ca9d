/*
 * Declares the Retrofit endpoints of the remote service: pairing and getToken send only a JSON
 * body, while download and getMessengerUrl also take an Authorization header value from the
 * caller. Each call suspends and returns the raw Response, so the caller must check the status
 * code and the possibly null body itself.
 */
package ralvivex.android.data.model.remote.api

import ralvivex.android.data.model.remote.model.DownloadRequest
import ralvivex.android.data.model.remote.model.DownloadResponse
import ralvivex.android.data.model.remote.model.GetMessengerUrlResponse
import ralvivex.android.data.model.remote.model.GetTokenRequest
import ralvivex.android.data.model.remote.model.GetTokenResponse
import ralvivex.android.data.model.remote.model.PairingRequest
import ralvivex.android.data.model.remote.model.PairingResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface JPMApi {

    @POST("api/reg/device/pairing")
    suspend fun pairing(
        @Body requestBody: PairingRequest,
    ) : Response<PairingResponse>

    @POST("api/auth/get-token")
    suspend fun getToken(
        @Body requestBody: GetTokenRequest
    ) : Response<GetTokenResponse>

    @POST("api/sync/download")
    suspend fun download(
        @Body requestBody: DownloadRequest,
        @Header("Authorization") token: String
    ) : Response<DownloadResponse>

    /**
     * ChildUuid goes into the query string, for example ?ChildUuid=abc, and token is sent exactly
     * as given, so any scheme prefix must already be part of it.
     */
    @GET("api/msg/getMessengerUrl")
    suspend fun getMessengerUrl(
        @Query("ChildUuid") childUuid : String,
        @Header("Authorization") token : String
    ) : Response<GetMessengerUrlResponse>
}
