/*
 * Records which app version last ran by storing an int in a private preferences file. isFirstRun
 * compares the stored value with currentVersion (21). It returns 0 for the same version, -1 when
 * nothing is stored, 1 when an older version is stored (for example 20), and -2 when a newer one
 * is stored. writeFirstRun stores currentVersion, so after it is called isFirstRun returns 0.
 */
package ralvivex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstRun {

    private static final int NOT_FOUND = -1;
    private static final String VERSION_KEY = "version_key";
    private static final String PREFS_FILENAME = "JusProg_PreferenceFile";
    private SharedPreferences prefs;
    private static final int currentVersion = 21;

    public FirstRun(SharedPreferences prefs) { 
        this.prefs = prefs;
    }


    public static int isFirstRun(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        return isFirstRun(prefs);
    }

    private static int isFirstRun(SharedPreferences prefs) {
        int lastVersion = prefs.getInt(VERSION_KEY, NOT_FOUND);
        // The NOT_FOUND check must come before the less-than check, since -1 is also below
        // currentVersion and would otherwise read as an upgrade.
        if (lastVersion == currentVersion){
            return 0;
        } else if (lastVersion==NOT_FOUND) {
            return -1;
        } else if (lastVersion < currentVersion) {
            return 1;
        } else {
            return -2;
        }
    }

    public static void writeFirstRun(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(VERSION_KEY, currentVersion).apply();
    }
}
