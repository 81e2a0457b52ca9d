/*
 * Builds the list of blocked app groups from the blocked_apps typed array resource. Each entry
 * references a string array; the array's resource entry name becomes the group name and its items
 * become the package list. The result is cached in a static field on the first call, so later
 * calls return the same list and ignore their context.
 */
package ralvivex.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralvivex.android.R;
import ralvivex.android.data.model.BlockedApp;

public class BlockedAppsUtil {
    private static ArrayList<BlockedApp> blockedApps = null;

    public static ArrayList<BlockedApp> getBlockedApps(Context context) {
        if (blockedApps == null) {

            blockedApps = new ArrayList<>();
            Resources res = context.getResources();

            TypedArray appGroupArray = res.obtainTypedArray(R.array.blocked_apps);
            int groupCount = appGroupArray.length();

            for (int i = 0; i < groupCount; i++) {
                int id = appGroupArray.getResourceId(i, 0);
                // Entries that are not resource references resolve to the default 0 and are
                // skipped.
                if (id > 0) {
                    String groupName = res.getResourceEntryName(id);
                    List<String> packages = Arrays.asList(res.getStringArray(id));

                    blockedApps.add(new BlockedApp(groupName, packages));
                }
            }

            // The TypedArray must be recycled after use; the list built from it does not depend on
            // it.
            appGroupArray.recycle();
        }

        return blockedApps;
    }
}
