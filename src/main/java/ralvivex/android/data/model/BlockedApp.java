/*
 * Pairs an app name with the package names that identify it and an idSwitch number, and parcels
 * all three in the order the Parcel constructor reads them back.
 */
package ralvivex.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Model entity for Blocked apps
 * list of package names defines which app is blocked
 */
public class BlockedApp implements Parcelable {
    private String name;
    /**
     * Defaults to -1 when built from name and packages; only setIdSwitch or parcelling changes it.
     */
    private int idSwitch = -1;
    private List<String> packageNames;

    protected BlockedApp(Parcel in) {
        name = in.readString();
        idSwitch = in.readInt();
        packageNames = in.createStringArrayList();
    }

    /**
     * Keeps the given list itself, so later changes to it show through getPackageNames.
     */
    public BlockedApp(String name, List<String> packageNames) {
        this.name = name;
        this.packageNames = packageNames;
    }

    public static final Creator<BlockedApp> CREATOR = new Creator<BlockedApp>() {
        @Override
        public BlockedApp createFromParcel(Parcel in) {
            return new BlockedApp(in);
        }

        @Override
        public BlockedApp[] newArray(int size) {
            return new BlockedApp[size];
        }
    };

    public String getname() {
        return name;
    }

    public int getIdSwitch() {
        return idSwitch;
    }

    public void setIdSwitch(int idSwitch) {
        this.idSwitch = idSwitch;
    }

    public List<String> getPackageNames() {
        return packageNames;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order name, idSwitch, packageNames must match the Parcel constructor.
        dest.writeString(name);
        dest.writeInt(idSwitch);
        dest.writeStringList(packageNames);
    }
}
