/*
 * Stores string pairs in an encrypted preferences file named juspPreferences, with keys encrypted
 * by AES-256-SIV and values by AES-256-GCM under a master key from the Android Keystore; every
 * instance opens the same file, so all instances share data.
 */
package ralvivex.android.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

@Suppress("DEPRECATION")
class SecureDataStoreManager (context: Context) {

    private val masterKey: String = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences
        .create(
            "juspPreferences",
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

    /**
     * apply() writes in the background, so an immediate readString in this process still sees the
     * new value; readString returns null for an absent key.
     */
    fun writeString(key: String, value: String) = sharedPreferences.edit().putString(key, value).apply()
    fun readString(key: String): String? = sharedPreferences.getString(key, null)
}
