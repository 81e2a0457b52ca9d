/*
 * Holds the current user's profile id, display name and profile in one lazily created shared
 * instance, and moves it between logged-out and logged-in states. The first getInstance call
 * builds it with id -1, which makes the constructor ask the profiles database for a logged-in user
 * and adopt that user if one is found. validate and invalidate switch the state and write the
 * login flag to the database using the session's current id, so the order of id changes around
 * those writes matters.
 */
package ralvivex.android.data.model;

import ralvivex.android.JusprogApplication;
import ralvivex.android.db.ProfilesDBHelper;

public class UserSession {
    /**
     * Static flags shared across the app; invalidate resets parentNoticeShown, and nothing here
     * changes overrideParentNotice.
     */
    public static boolean parentNoticeShown = false;
    public static boolean overrideParentNotice = false;
    private static UserSession instance;
    private Long profileId;
    private String displayName;
    private UserProfile userProfile;

    public UserSession(Long profileId, String displayName) {
        this.profileId = profileId;
        this.displayName = displayName;
        // -1 marks a logged-out session, so the stored logged-in user, if any, replaces the passed
        // id and name; a null profileId would throw here when it is unboxed.
        if (profileId == -1) {
            ProfilesDBHelper profilesDBHelper = ProfilesDBHelper.getInstance(JusprogApplication.getContext());
            UserProfile profile =  profilesDBHelper.retrieveLoggedInUser();
            if (profile != null) {
                this.profileId = profile.getId();
                this.displayName = profile.getName();
                userProfile = profile;
            }
        }
    }

    /**
     * The first call builds the session from the database state, and later calls return that same
     * object.
     */
    public static UserSession getInstance() {
        if (instance == null)
            instance = new UserSession(-1L, "");
        return instance;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * The login flag is cleared for the current id before the id is reset to -1; swapping these
     * steps would write the flag for id -1 instead of the user.
     */
    public void invalidate() {
        ProfilesDBHelper profilesDBHelper = ProfilesDBHelper.getInstance(JusprogApplication.getContext());
       profilesDBHelper.setUserLoginStatus(this.profileId,false);
        setProfileId(-1L);
        setDisplayName("");
        setUserProfile(null);
        parentNoticeShown = false;
    }

    /**
     * The id is set first because the database write below reads this.profileId.
     */
    public void validate(UserProfile profile) {
        setProfileId(profile.getId());
        setDisplayName(profile.getName());
        profile.setLoggedIn(true);
        setUserProfile(profile);
        ProfilesDBHelper profilesDBHelper = ProfilesDBHelper.getInstance(JusprogApplication.getContext());
        profilesDBHelper.setUserLoginStatus(this.profileId,true);
    }

    /**
     * Ids 0 and -1 both count as logged out.
     */
    public boolean userIsLoggedIn() {
        return getProfileId() > 0 ;
    }

}
