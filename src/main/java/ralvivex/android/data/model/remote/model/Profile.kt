/*
 * Holds one remote profile record: login names, password hashes, age, time restriction, string
 * allow and block lists, and contingent counts.
 */
package ralvivex.android.data.model.remote.model

/**
 * Only configEntries, domainRestrictions and both contingent counts are non-nullable; every other
 * field may be null.
 */
data class Profile(
    val uuid: String?,
    val isParentProfile: Boolean?,
    val loginName: String?,
    val localLoginName: String?,
    val needPwdMigration: Boolean?,
    val passwordHashBc: String?,
    val passwordHashLegacy: String?,
    val age: String?,
    val timeRestriction: TimeRestriction?,
    val whitelist: List<String>?,
    val blacklist: List<String>?,
    val configEntries: List<ConfigEntry>,
    val domainRestrictions: List<DomainRestriction>,
    val contingentIncentive: Int,
    val contingentIncentiveReserved: Int,
)
