/*
 * Robolectric tests of how JusProgAccessibilityService reacts to a settings window whose text
 * names the app. setUp registers a launcher for the home intent, then creates and connects the
 * service. Each test sends one window-content event from the settings package, with a node tree
 * built by hand. With no one logged in, the service must press back twice and start
 * LoginOverviewActivity with the logout extra set. With an adult profile logged in, it must do
 * neither.
 */
package ralvivex.android.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ralvivex.android.R;
import ralvivex.android.TestSupport;
import ralvivex.android.activities.LoginOverviewActivity;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.utils.LogInOutUtil;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {
    private Application app;
    private JusProgAccessibilityService service;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // the device's launcher, which onServiceConnected looks up
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher3";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        service = Robolectric.setupService(JusProgAccessibilityService.class);
        // setupService only creates the service. onServiceConnected is normally called by the
        // system when it binds the service, so it is called here by hand, after the launcher entry
        // exists.
        service.onServiceConnected();
    }

    /** A settings window whose list names the app twice, e.g. the accessibility services page. */
    private void openSettingsListingTheAppTwice() {
        String name = app.getString(R.string.app_name);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        // The app name is the whole text of one child and the start of another, and the first
        // child holds no app name.
        for (String text : new String[] {"Accessibility", name, name + " service"}) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setText(text);
            shadowOf(root).addChild(node);
        }
        // The root is set before the event is sent, so it is the active window when the service
        // handles that event.
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        // The package name is what marks the event as coming from the settings app.
        event.setPackageName("com.android.settings");
        service.onAccessibilityEvent(event);
    }

    @Test
    public void settingsAboutTheAppAreLeftForTheLogin() {
        openSettingsListingTheAppTwice();
        // The actions are compared as a list, so only exactly two back actions pass: one more or
        // one fewer fails.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginOverviewActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(LoginOverviewActivity.EXTRA_LOGOUT, false));
    }

    @Test
    public void nothingHappensWhileAParentIsLoggedIn() {
        // Records an adult login. Under it, the same window must cause no back action and no
        // activity start.
        LogInOutUtil.updateIpCachingAfterLogin(ProfileType.Adult, true);
        openSettingsListingTheAppTwice();
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        // Null here means no activity was started at all, not just no login screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
