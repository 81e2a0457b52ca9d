package ralvivex.android.utils

/**
 * Keys of the values that JPManager keeps in SecureDataStoreManager.
 */
const val SK_DEVICEUUID = "device_uuid"
const val SK_DEVICESECRET = "device_secret"
