package ralvivex.android.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ralvivex.android.JusprogApplication

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Pairs the device with the JPM manager through the app's JPManager, then downloads the account.
 * Each step posts true or false to its LiveData.
 */
class PairingViewModel : ViewModel() {

    private val pairingResponse = MutableLiveData<Boolean>()
    private val downloadResponse = MutableLiveData<Boolean>()

    fun getPairingResponse(): LiveData<Boolean> = pairingResponse

    fun getDownloadResponse(): LiveData<Boolean> = downloadResponse

    /**
     * On success JPManager has stored the device uuid and secret.
     */
    fun pairDevice(code: String) {
        GlobalScope.launch {
            pairingResponse.postValue(JusprogApplication.getInstance().jpManager.pair(code).isSuccess)
        }
    }

    /**
     * Stores the first download result in the database, as the VPN service's sync does.
     */
    fun dowload() {
        GlobalScope.launch {
            val result = JusprogApplication.getInstance().jpManager.download().getOrNull()?.result?.firstOrNull()
            result?.informDb()
            downloadResponse.postValue(result != null)
        }
    }
}
