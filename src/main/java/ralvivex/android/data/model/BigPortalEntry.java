/*
 * Holds one portal's settings for a profile (name, default age, domains, safe-mode flag and
 * redirect, activation) and can be passed between components as a Parcelable. The three-argument
 * constructor fills age, domains and redirect from the array that Utility.getBigPortalEntry
 * returns for the name, and getHasSafeSearch reads the same lookup. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so both must change together.
 */
package ralvivex.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

import ralvivex.android.utils.Utility;

/**
 * Model entity for "Big Portal" entries, it stores which portal
 * is activated for the given user and whether "safeMode" is enabled.
 */
public class BigPortalEntry implements Parcelable {
    private String name;
    private int defaultAge;
    private List<String> domains;
    private boolean safeModeEnabled;
    /**
     * Starts true, so the four-argument constructor always produces an activated entry.
     */
    private boolean isActivated = true;
    private String safeModeRedirect;

    protected BigPortalEntry(Parcel in) {
        name = in.readString();
        defaultAge = in.readInt();
        domains = in.createStringArrayList();
        safeModeEnabled = in.readByte() != 0;
        isActivated = in.readByte() != 0;
        safeModeRedirect = in.readString();
    }

    /**
     * Constructor
     *
     * @param name             Name of entry
     * @param defaultAge       Default age
     * @param domains          [String] The domains of the application
     * @param safeModeEnabled  Is safeMode enabled?
     */
    public BigPortalEntry(String name, int defaultAge, List<String> domains, boolean safeModeEnabled) {
        this.name = name;
        this.defaultAge = defaultAge;
        this.domains = domains;
        this.safeModeEnabled = safeModeEnabled;
    }

    /**
     * Constructor
     *
     * @param name             Name of entry
     */
    public BigPortalEntry(String name, Boolean isActivated, Boolean isSafeMode) {
        this.name = name;
        // isActivated and isSafeMode are unboxed here, so a null argument throws
        // NullPointerException.
        this.isActivated = isActivated;
        this.safeModeEnabled = isSafeMode;
        // The lookup array is read by position: index 1 parses to the default age, index 3 is
        // split on commas into domains (e.g. "a.com,b.com" gives two entries) and index 5 is the
        // redirect.
        String[] portalInfo = Utility.getBigPortalEntry(this.name);

        // With no lookup result, defaultAge stays 0 and domains and safeModeRedirect stay null.
        if (portalInfo != null) {
            this.defaultAge = Integer.valueOf(portalInfo[1]);
            // Arrays.asList returns a fixed-size list, so domains built on this path cannot be
            // added to or removed from.
            this.domains = Arrays.asList(portalInfo[3].split(","));
            this.safeModeRedirect = portalInfo[5];
        }
    }

    public static final Creator<BigPortalEntry> CREATOR = new Creator<BigPortalEntry>() {
        @Override
        public BigPortalEntry createFromParcel(Parcel in) {
            return new BigPortalEntry(in);
        }

        @Override
        public BigPortalEntry[] newArray(int size) {
            return new BigPortalEntry[size];
        }
    };

    /**
     * Get name of Portal
     *
     * @return [String] name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set name of Portal
     *
     * @param name [String] new name
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getDefaultAge() {
        return defaultAge;
    }

    public List<String> getDomains() {
        return domains;
    }

    public boolean isSafeModeEnabled() {
        return safeModeEnabled;
    }

    public void setSafeModeEnabled(boolean safeModeEnabled) {
        this.safeModeEnabled = safeModeEnabled;
    }

    public String getSafeModeRedirect() { return safeModeRedirect; }

    public void setSafeModeRedirect(String safeModeRedirect) { this.safeModeRedirect = safeModeRedirect; }

    public boolean getIsActivated() {
        return isActivated;
    }

    public void setActivated(boolean activated) {
        this.isActivated = activated;
    }

    public String getInfo() { return Utility.getBigPortalInfo(this.name); }

    public boolean getHasSafeSearch() {
        String[] portalInfo = Utility.getBigPortalEntry(this.name);
        // Index 2 equal to "1" means safe search; a name without a lookup entry counts as having
        // it.
        return portalInfo != null ? portalInfo[2].equals("1") : true;
    }

    @Override
    public String toString() {
        // safeModeRedirect is left out of the string.
        return "BigPortalEntry{" +
                "name='" + name + '\'' +
                ", defaultAge=" + defaultAge +
                ", domains=" + domains +
                ", safeModeEnabled=" + safeModeEnabled +
                ", isActivated=" + isActivated +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor: name, age, domains, the two flags as
        // bytes, then the redirect.
        dest.writeString(this.name);
        dest.writeInt(this.defaultAge);
        dest.writeStringList(this.domains);
        dest.writeByte((byte) (this.safeModeEnabled ? 1 : 0));
        dest.writeByte((byte) (this.isActivated ? 1 : 0));
        dest.writeString(this.safeModeRedirect);
    }
}
