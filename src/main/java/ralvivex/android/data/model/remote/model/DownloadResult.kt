/*
 * Carries one downloaded remote payload, including profiles, lists, restrictions and time rules,
 * and syncs only its profiles into the local profile database. informDb matches each remote
 * profile to a stored one by uuid, inserting or updating it. It then passes the collected uuids to
 * removeUnusedProfiles.
 */
package ralvivex.android.data.model.remote.model

import ralvivex.android.JusprogApplication
import ralvivex.android.data.model.UserProfile
import ralvivex.android.db.ProfilesDBHelper

/**
 * Download result
 */
data class DownloadResult(val versionId: String?,
                          val timestamp: String?,
                          val adminPasswordLegacy: String?,
                          val adminPasswordBc: String?,
                          val profiles: List<Profile>?,
                          val whitelist: List<String>?,
                          val blacklist: List<String>?,
                          val configEntries: List<ConfigEntry>?,
                          val domainRestrictions: List<DomainRestriction>?,
                          val applicationGroups: List<ApplicationGroup>?,
                          val applications: List<Application>?,
                          val deviceRestrictions: List<DeviceRestriction>?,
                          val deviceTimeRestriction: TimeRestriction,
                          val templateTimeRestriction: TimeRestriction) {

    fun informDb() {
        //update profiles here
        val pdb = ProfilesDBHelper.getInstance(JusprogApplication.getInstance().applicationContext)

        // Collects every uuid seen; if profiles is null, it stays empty and removeUnusedProfiles
        // still runs.
        val ids = arrayListOf<String>()
        profiles?.let {
            for (rp in profiles) {
                val xid = rp.uuid
                // A profile with a null uuid is skipped: it is neither stored nor added to ids.
                xid?.let {
                    ids.add(xid)
                    val userProfile = pdb.userProfileByXid(xid)
                    // No stored match means a new local profile is built from the remote one.
                    if (userProfile == null) {
                        pdb.insertProfile(UserProfile.fromRemoteProfile(rp))
                    } else {
                        // The existing object is changed in place, then written back by
                        // updateProfile.
                        userProfile.updateFromRemoteProfile(rp)
                        pdb.updateProfile(userProfile)
                    }
                }
            }
        }

        //remove missing profiles here
        pdb.removeUnusedProfiles(ids)
    }

}
