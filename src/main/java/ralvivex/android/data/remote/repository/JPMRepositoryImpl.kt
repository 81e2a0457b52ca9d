package ralvivex.android.data.remote.repository

import ralvivex.android.data.model.UserProfile
import ralvivex.android.data.model.remote.api.JPMApi
import ralvivex.android.data.model.remote.model.DownloadRequest
import ralvivex.android.data.model.remote.model.DownloadResponse
import ralvivex.android.data.model.remote.model.GetMessengerUrlResponse
import ralvivex.android.data.model.remote.model.GetTokenRequest
import ralvivex.android.data.model.remote.model.GetTokenResponse
import ralvivex.android.data.model.remote.model.PairingRequest
import ralvivex.android.data.model.remote.model.PairingResponse
import ralvivex.android.data.model.remote.repository.JPMRepository

/**
 * All calls go through mapApiRequestToResult, so HTTP, ack and transport errors all come back as
 * XError failures.
 */
class JPMRepositoryImpl(private val jpmApi: JPMApi) : JPMRepository {

    override suspend fun pairing(request: PairingRequest): Result<PairingResponse> = mapApiRequestToResult {
        jpmApi.pairing(request)
    }

    override suspend fun getToken(request: GetTokenRequest): Result<GetTokenResponse> = mapApiRequestToResult {
        jpmApi.getToken(request)
    }

    override suspend fun download(request: DownloadRequest, token: String): Result<DownloadResponse> = mapApiRequestToResult {
        // The scheme prefix is added here, so passing an already prefixed token would send "Bearer
        // Bearer ...".
        jpmApi.download(request, "Bearer $token")
    }

    override suspend fun getMessengerUrl(profile: UserProfile, token: String):
            Result<GetMessengerUrlResponse> = mapApiRequestToResult {
        // Only the profile's xid is sent from UserProfile.
        jpmApi.getMessengerUrl(profile.xid, "Bearer $token")
    }
}
