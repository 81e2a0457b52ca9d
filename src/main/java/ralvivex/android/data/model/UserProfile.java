/*
 * Holds one user's profile: identity, password hashes and reset question, age level, filter flags,
 * portal and URL filter lists, and a map of per-app blocking switches. fromRemoteProfile and
 * updateFromRemoteProfile copy a remote Profile in, rebuilding the portal list from domain
 * restrictions and the URL list from the whitelist and blacklist. The profile also serves as a
 * list item whose text is its name, and travels as a Parcelable whose constructor reads fields in
 * exactly the order writeToParcel writes them.
 */
package ralvivex.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralvivex.android.ItemType;
import ralvivex.android.ProfileRecyclerViewItem;
import ralvivex.android.data.model.remote.model.ConfigEntry;
import ralvivex.android.data.model.remote.model.DomainRestriction;
import ralvivex.android.data.model.remote.model.Profile;

/**
 * Model for user profile.
 */
public class UserProfile implements ProfileRecyclerViewItem, Parcelable {
    /**
     * Boxed so it can be null; the no-argument constructor sets ID_EMPTY (-2) instead.
     */
    private Long id;
    private String xid;
    /**
     * Stores a ProfileType constant name; an empty string means no type, and getType turns it back
     * into the enum.
     */
    private String type;
    private String name;
    private String password;
    private String passwordBc;
    /**
     * New profiles start with a fixed reset question and answer until the setters replace them.
     */
    private String passwordResetQuestion = DEFAULT_SEC_QUESTION;
    private String passwordResetAnswer = DEFAULT_SEC_QUESTION_ANS;
    private boolean isLoggedIn;
    private List<FilteredUrl> filteredUrls = new ArrayList<>();
    private List<BigPortalEntry> bigPortals = new ArrayList<>(0);
    private int ageLevel;
    private boolean OTFCheckEnabled;
    private boolean ageXmlEnabled;
    /**
     * Not filled from a remote profile; only setBlockIfNoDecision and parcelling set it.
     */
    private boolean blockIfNoDecision;
    /**
     * Maps app name to its blocking switch; a name that is not in the map counts as enabled in
     * isBlockAppEnabled.
     */
    private HashMap<String, Boolean> blockedAppEntriesMap = new HashMap<>();

    public static final String DEFAULT_SEC_QUESTION = "How much is 1+1?";
    public static final String DEFAULT_SEC_QUESTION_ANS = "2";

    public static final long ID_EMPTY = -2;

    /**
     * Keys of remote config entries; manageConfigEntries reads only CE_OTF and CE_AGEDE.
     */
    public static final String CE_OTF = "otf";
    public static final String CE_AGEDE = "agede";
    public static final String CE_VIDEO = "ssvideo";
    public static final String CE_SSENGINE = "ssengine";
    public static final String CE_SOCIAL = "sssocial";

    public UserProfile() {
        this.id = ID_EMPTY;
        this.type = "";
        this.xid = "";
    }

    protected UserProfile(Parcel in) {
        // A leading presence byte tells whether an id follows, so a null id survives the round
        // trip.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        name = in.readString();
        type = in.readString();
        password = in.readString();
        passwordResetQuestion = in.readString();
        passwordResetAnswer = in.readString();
        xid = in.readString();
        ageLevel = in.readInt();
        isLoggedIn = in.readByte() != 0;
        OTFCheckEnabled = in.readByte() != 0;
        ageXmlEnabled = in.readByte() != 0;
        blockIfNoDecision = in.readByte() != 0;
        blockedAppEntriesMap = new HashMap<>();
        // Blocked apps arrive as a list of BlockedAppEntry and are folded back into the map; a
        // repeated name keeps its last value.
        for (BlockedAppEntry entry :in.createTypedArrayList(BlockedAppEntry.CREATOR)) {
            blockedAppEntriesMap.put(entry.getName(), entry.isEnabled());
        }
        filteredUrls = in.createTypedArrayList(FilteredUrl.CREATOR);
        bigPortals = in.createTypedArrayList(BigPortalEntry.CREATOR);
        passwordBc = in.readString();
    }

    /**
     * Overwrites identity, type, age and hashes, applies config flags, and clears and rebuilds the
     * portal and URL lists, so calling it again does not duplicate entries; id, logged-in state
     * and the blocked-app map are kept.
     */
    public void updateFromRemoteProfile(Profile profile) {
        // A missing uuid becomes an empty xid rather than null.
        this.xid = profile.getUuid() == null ? "" : profile.getUuid();
        this.type = (profile.isParentProfile() ? ProfileType.Adult : ProfileType.Child).name();
        this.name = profile.getLoginName();
        // A parent profile becomes Adult with age level FREE (-1); any other becomes Child with
        // its age string parsed, so "12" gives 12 and a non-numeric string throws
        // NumberFormatException.
        this.ageLevel = profile.isParentProfile() ? AgeLevel.FREE : Integer.parseInt(profile.getAge());
        this.password = profile.getPasswordHashLegacy();
        this.passwordBc = profile.getPasswordHashBc();
        manageConfigEntries(profile);
        bigPortalsFromProfile(profile);
        filteredUrlsFromProfile(profile);
    }

    private void bigPortalsFromProfile(Profile profile) {
        bigPortals.clear();
        // Each restriction becomes an entry built by name, so default age, domains and redirect
        // come from the Utility lookup, not from the restriction.
        for (DomainRestriction domainRestriction : profile.getDomainRestrictions()) {
            bigPortals.add(new BigPortalEntry(domainRestriction.getName(), domainRestriction.getAccess(), domainRestriction.getOnlySafeSearch()));
        }
    }

    private void filteredUrlsFromProfile(Profile profile) {
        filteredUrls.clear();
        // Whitelist entries go in first as ALLOWED, then blacklist entries as BLOCKED; a domain on
        // both lists appears twice.
        for (String d : profile.getWhitelist()) {
            filteredUrls.add(new FilteredUrl(d, FilteredUrl.FilterType.ALLOWED));
        }
        for (String d : profile.getBlacklist()) {
            filteredUrls.add(new FilteredUrl(d, FilteredUrl.FilterType.BLOCKED));
        }
    }

    private void manageConfigEntries(Profile profile) {
        for (ConfigEntry ce : profile.getConfigEntries()) {
            // Only the otf and agede keys are acted on; other keys are ignored, and a flag keeps
            // its prior value when its key is absent. Boolean.parseBoolean yields true only for
            // "true", ignoring case.
            switch (ce.getKey()) {
                case (CE_OTF):
                    this.OTFCheckEnabled = Boolean.parseBoolean(ce.getValue());
                    break;
                case (CE_AGEDE):
                    this.ageXmlEnabled = Boolean.parseBoolean(ce.getValue());
                    break;
            }
        }
    }

    /**
     * Builds a fresh profile with id ID_EMPTY and fills it from the remote profile;
     * updateFromRemoteProfile sets the same fields and each list is cleared before it is refilled,
     * so the result holds each portal and URL once.
     */
    public static final UserProfile fromRemoteProfile(Profile profile) {
        final UserProfile newProf = new UserProfile();
        newProf.xid = profile.getUuid() == null ? "" : profile.getUuid();
        newProf.type = (profile.isParentProfile() ? ProfileType.Adult : ProfileType.Child).name();
        newProf.name = profile.getLoginName();
        newProf.ageLevel = profile.isParentProfile() ? AgeLevel.FREE : Integer.parseInt(profile.getAge());
        newProf.password =  profile.getPasswordHashLegacy();
        newProf.passwordBc = profile.getPasswordHashBc();
        newProf.bigPortalsFromProfile(profile);
        newProf.updateFromRemoteProfile(profile);
        newProf.filteredUrlsFromProfile(profile);
        return newProf;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long newId) {
        this.id = newId;
    }

    public ProfileType getType() {
        // ProfileType.valueOf throws IllegalArgumentException if the stored string is not a
        // constant name.
        return "".equals(this.type) ? null : ProfileType.valueOf(this.type);
    }

    public void setType(ProfileType t) {
        this.type = t.name();
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        this.name = newName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String newPassword) {
        this.password = newPassword;
    }

    public String getPasswordResetQuestion() {
        return passwordResetQuestion;
    }

    public void setPasswordResetQuestion(String question) {
        this.passwordResetQuestion = question;
    }

    public String getPasswordResetAnswer() {
        return passwordResetAnswer;
    }

    public void setPasswordResetAnswer(String answer) {
        this.passwordResetAnswer = answer;
    }

    public String getPasswordBc() {
        return passwordBc;
    }

    public void setPasswordBc(String newPassword) {
        this.passwordBc = newPassword;
    }

    public int getAgeLevel() {
        return ageLevel;
    }

    public void setAgeLevel(int ageLevel) {
        this.ageLevel = ageLevel;
    }

    public boolean isOTFCheckEnabled() {
        return OTFCheckEnabled;
    }

    public void setOTFCheckEnabled(boolean OTFCheckEnabled) {
        this.OTFCheckEnabled = OTFCheckEnabled;
    }

    public boolean isAgeXmlEnabled() {
        return ageXmlEnabled;
    }

    public void setAgeXmlEnabled(boolean ageXmlEnabled) {
        this.ageXmlEnabled = ageXmlEnabled;
    }

    public boolean isBlockIfNoDecision() {
        return blockIfNoDecision;
    }

    public void setBlockIfNoDecision(boolean blockIfNoDecision) {
        this.blockIfNoDecision = blockIfNoDecision;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public boolean isLoggedIn() {
        return this.isLoggedIn;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public List<FilteredUrl> getFilteredUrls() {
        return this.filteredUrls;
    }

    public void setFilteredUrls(List<FilteredUrl> urls) {
        this.filteredUrls = urls;
    }

    public boolean isBlockAppEnabled(String appName) {
        Boolean isBlocked = blockedAppEntriesMap.get(appName);
        // Absent entries default to true, e.g. a fresh profile reports every app as enabled.
        return isBlocked == null ? true : isBlocked;
    }

    public void setBlockAppEnabled(String appName, boolean isEnabled) {
        blockedAppEntriesMap.put(appName, isEnabled);
    }

    public HashMap<String, Boolean> getBlockedAppEntriesMap() {
        return this.blockedAppEntriesMap;
    }

    /**
     * Merges into the current map without clearing it, so apps not in entries keep their switch.
     */
    public void setBlockedAppEntries(List<BlockedAppEntry> entries) {
        for (BlockedAppEntry entry : entries) {
            setBlockAppEnabled(entry.getName(), entry.isEnabled());
        }
    }

    /**
     * Replaces the map itself, unlike setBlockedAppEntries, which merges.
     */
    public void setBlockedAppMap(HashMap<String, Boolean> map) {
        this.blockedAppEntriesMap = map;
    }

    public List<BigPortalEntry> getBigPortals() {
        return this.bigPortals;
    }

    public void setBigPortals(List<BigPortalEntry> profileBigPortals) {
        this.bigPortals = profileBigPortals;
    }

    @Override
    public ItemType getItemType() {
        // Every profile is a Content item, whatever its fields hold.
        return ItemType.Content;
    }

    @Override
    public String getText() {
        return getName();
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(id);
        }
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(password);
        dest.writeString(passwordResetQuestion);
        dest.writeString(passwordResetAnswer);
        dest.writeString(xid);
        dest.writeInt(ageLevel);
        dest.writeByte((byte) (isLoggedIn ? 1 : 0));
        dest.writeByte((byte) (OTFCheckEnabled ? 1 : 0));
        dest.writeByte((byte) (ageXmlEnabled ? 1 : 0));
        dest.writeByte((byte) (blockIfNoDecision ? 1 : 0));
        // The map is written as a BlockedAppEntry list; HashMap order is unspecified, but the
        // reader rebuilds a map, so order does not matter.
        List<BlockedAppEntry> blockedAppEntries = new ArrayList<>();
        for(Map.Entry<String, Boolean> currentEntry : blockedAppEntriesMap.entrySet()) {
            blockedAppEntries.add(new BlockedAppEntry(currentEntry.getKey(), currentEntry.getValue()));
        }
        dest.writeTypedList(blockedAppEntries);
        dest.writeTypedList(filteredUrls);
        dest.writeTypedList(bigPortals);
        // passwordBc is written last to match where the Parcel constructor reads it.
        dest.writeString(passwordBc);
    }

    /**
     * Age level values as plain ints: FREE is -1 and INTERN is 99, and ages lists all six,
     * starting with INTERN and ending with FREE.
     */
    public static class AgeLevel {

        public static final int INTERN = 99;
        public static final int FROM_ZERO = 0;
        public static final int FROM_SIX = 6;
        public static final int FROM_TWELVE = 12;
        public static final int FROM_SIXTEEN = 16;
        public static final int FREE = -1;

        public static final int[] ages = new int[] {
                INTERN,
                FROM_ZERO,
                FROM_SIX,
                FROM_TWELVE,
                FROM_SIXTEEN,
                FREE
        };
    }
}
