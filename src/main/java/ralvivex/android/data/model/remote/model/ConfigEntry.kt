package ralvivex.android.data.model.remote.model

/**
 * One key/value setting of a profile; UserProfile applies the keys otf and agede.
 */
data class ConfigEntry(
    val key: String?,
    val value: String?,
)
