package ralvivex.android;

import java.lang.reflect.Field;
import java.util.Map;

import ralvivex.android.activities.ManageProfilesActivity;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.db.HttpCacheDBHelper;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.validation.AgeValidator;
import ralvivex.android.vpn.JusProgAccessibilityService;
import ralvivex.android.vpn.VpnServiceJusprog;

/**
 * Robolectric keeps the app's classes, and so their static state, from one test to the next,
 * while each test gets a new Application and a new database. Tests call reset() first.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void reset() {
        ProfilesDBHelper.instance = null;
        HttpCacheDBHelper.instance = null;
        set(UserSession.class, "instance", null);
        UserSession.parentNoticeShown = false;
        UserSession.overrideParentNotice = false;
        ManageProfilesActivity.parentNoticeShownOnResume = false;
        ((Map<?, ?>) get(AgeValidator.class, "topLevelCache")).clear();
        VpnServiceJusprog.isRunning = false;
        JusProgAccessibilityService.isAvoidanceSafetyOn = true;
    }

    public static Object get(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
