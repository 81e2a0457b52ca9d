package ralvivex.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model entity for Blocked apps entries, it stores which apps are blocked
 * for the given user and which are not.
 */
public class BlockedAppEntry implements Parcelable {
    /**
     * UserProfile turns its blocked-app map into a list of these for parcelling, one entry per
     * key. isEnabled is the map value for that name.
     */
    private String name;
    private boolean isEnabled;

    public BlockedAppEntry(String name, boolean isEnabled) {
        this.name = name;
        this.isEnabled = isEnabled;
    }

    /**
     * Read order must match writeToParcel: name, then isEnabled as one byte where any non-zero
     * value is true.
     */
    protected BlockedAppEntry(Parcel in) {
        name = in.readString();
        isEnabled = in.readByte() != 0;
    }

    public static final Creator<BlockedAppEntry> CREATOR = new Creator<BlockedAppEntry>() {
        @Override
        public BlockedAppEntry createFromParcel(Parcel in) {
            return new BlockedAppEntry(in);
        }

        @Override
        public BlockedAppEntry[] newArray(int size) {
            return new BlockedAppEntry[size];
        }
    };

    /**
     * Get name of App
     *
     * @return [String] name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set name of App
     *
     * @param name [String] new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get value of blocked status
     *
     * @return [boolean] isEnabled
     */
    public boolean isEnabled() {
        return this.isEnabled;
    }

    /**
     * Set blocked status
     *
     * @param enabled [boolean] value
     */
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (isEnabled ? 1 : 0));
    }
}
