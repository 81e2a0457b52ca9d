/*
 * Unlike DomainRestriction, access and onlySafeSearch are held as non-null strings, not booleans.
 */
package ralvivex.android.data.model.remote.model

data class DeviceRestriction(
    val name: String,
    val access: String,
    val onlySafeSearch: String
)
