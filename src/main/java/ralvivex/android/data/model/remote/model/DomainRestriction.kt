/*
 * Every field is nullable, so callers must handle a missing name, access or onlySafeSearch.
 */
package ralvivex.android.data.model.remote.model

data class DomainRestriction(
    val name: String?,
    val access: Boolean?,
    val onlySafeSearch: Boolean?
)
