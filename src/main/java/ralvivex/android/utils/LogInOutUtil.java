package ralvivex.android.utils;

import android.app.Activity;
import android.content.Intent;

import ralvivex.android.activities.ChildLogedInActivity;
import ralvivex.android.activities.LoginOverviewActivity;
import ralvivex.android.activities.ManageProfilesActivity;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.notification.NotificationHelper;
import ralvivex.android.validation.AgeValidator;
import ralvivex.android.vpn.JusProgAccessibilityService;
import ralvivex.android.vpn.VpnServiceJusprog;

public abstract class LogInOutUtil {
    /**
     * Clears the age caches and the session, resets the IP cache, turns the avoidance safety on
     * and removes notifications. With startLogin it opens the login overview and finishes the
     * caller.
     */
    public static void logOut(Activity callingActivity, boolean startLogin) {
        // flush caches for users' age
        AgeValidator.flushToplevelCache();

        // reset Usersession
        UserSession.getInstance().invalidate();
        // change IP-Cache
        updateIpCachingAfterLogout();
        // remove notifications
        NotificationHelper.removeNotifications(callingActivity);

        if (startLogin) {
            callingActivity.startActivity(new Intent(callingActivity, LoginOverviewActivity.class));
            callingActivity.finish();
        }
    }

    public static void login(Activity callingActivity, UserProfile userProfile) {
        // The session is set before the age cache is flushed. Opening the screen with initialLogin
        // true then resets the IP cache for non-adult profiles.
        UserSession.getInstance().validate(userProfile);
        // flush caches for users' age
        AgeValidator.flushToplevelCache();
        // set right activity depending on profile-type
        openActivityForUser(callingActivity, userProfile.getType(), true);
    }

    /**
     * Updates only the session and age cache. It does no navigation, no notification removal and
     * no change to the IP cache or avoidance safety.
     */
    public static void login(UserProfile profile) {
        UserSession.getInstance().validate(profile);
        AgeValidator.flushToplevelCache();
    }

    /**
     * Adult opens ManageProfilesActivity with show_parent_notice and Child opens
     * ChildLogedInActivity. Any other type starts nothing, but still removes notifications and
     * gets the non-adult rights.
     */
    private static void openActivityForUser(Activity callingActivity, ProfileType type, boolean initialLogin) {
        NotificationHelper.removeNotifications(callingActivity);
        updateIpCachingAfterLogin(type, initialLogin);

        Class<?> activity = null;

        switch (type) {
            case Adult: {
                activity = ManageProfilesActivity.class;
                break;
            }

            case Child: {
                activity = ChildLogedInActivity.class;
                break;
            }
        }

        if (activity != null) {
            Intent intent = new Intent(callingActivity, activity);

            if (activity == ManageProfilesActivity.class) {
                intent.putExtra("show_parent_notice", true);
            }

            callingActivity.startActivity(intent);
        }
    }

    public static void checkUserLogedin(Activity callingActivity) {
        // Set right screen if user is logged in. Does not set caches!
        if (UserSession.getInstance().userIsLoggedIn()) {
            // Passing false keeps the existing IP cache for a session that is already logged in.
            openActivityForUser(callingActivity, UserSession.getInstance().getUserProfile().getType(), false);
        }
    }

    // set rights and caching when logging in
    public static void updateIpCachingAfterLogin(ProfileType accountType, boolean caches) {
        // Only Adult turns the avoidance safety off. Every other type turns it on, and the IP
        // cache is reset only when caches is true.
        if (accountType == ProfileType.Adult) {
            // if user is adult: Allow access to all apps
            JusProgAccessibilityService.isAvoidanceSafetyOn = false;
        } else {
            // if user is not adult:
            // block this apps (plus save to ips)
            if (caches)
                VpnServiceJusprog.resetIpCache();

            JusProgAccessibilityService.isAvoidanceSafetyOn = true;
        }
    }

    // flush cache and set rights when logging out
    public static void updateIpCachingAfterLogout() {
        //flush ip-cache
        VpnServiceJusprog.resetIpCache();
        // block this apps (plus save to ips)
        JusProgAccessibilityService.isAvoidanceSafetyOn = true;
    }
}
