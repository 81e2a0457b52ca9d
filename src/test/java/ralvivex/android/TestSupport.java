package ralvivex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import ralvivex.android.activities.ManageProfilesActivity;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.db.HttpCacheDBHelper;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.httpserver.HttpBlockingpageServer;
import ralvivex.android.utils.Utility;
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
        VpnServiceJusprog.blockedUIDs = null;
        HttpBlockingpageServer.stopServer();
        set(Utility.class, "bigportals", new ArrayList<>());
        JusProgAccessibilityService.isAvoidanceSafetyOn = true;
        JusProgAccessibilityService.isAccessibilityServiceOn = false;
        // Material's snackbar queue would wait for a snackbar of the last test forever.
        try {
            set(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the launcher activity that the manifest names, as Android does, then follows each
     * activity it starts while the current one finishes. Returns the activity left on screen.
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the activity the intent names, and follows the activities started from there while
     * the current one finishes.
     */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) {
        Activity activity;
        try {
            activity = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null && next.getComponent() != null) {
            return follow(next);
        }
        return activity;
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
