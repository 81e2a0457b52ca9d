/*
 * Declares the suspending remote calls used for pairing and for getting a token, then for
 * downloading and fetching a messenger URL with that token. Each call returns a Kotlin Result
 * instead of throwing.
 */
package ralvivex.android.data.model.remote.repository

import ralvivex.android.data.model.UserProfile
import ralvivex.android.data.model.remote.model.DownloadRequest
import ralvivex.android.data.model.remote.model.DownloadResponse
import ralvivex.android.data.model.remote.model.GetMessengerUrlResponse
import ralvivex.android.data.model.remote.model.GetTokenRequest
import ralvivex.android.data.model.remote.model.GetTokenResponse
import ralvivex.android.data.model.remote.model.PairingRequest
import ralvivex.android.data.model.remote.model.PairingResponse

interface JPMRepository {

    suspend fun pairing(request: PairingRequest): Result<PairingResponse>

    suspend fun getToken(request: GetTokenRequest): Result<GetTokenResponse>

    /**
     * The token is the bare value; the implementation adds the scheme prefix.
     */
    suspend fun download(request: DownloadRequest, token: String): Result<DownloadResponse>

    suspend fun getMessengerUrl(profile: UserProfile, token: String): Result<GetMessengerUrlResponse>
}
