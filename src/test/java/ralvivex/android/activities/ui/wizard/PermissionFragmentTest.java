/*
 * Checks the setup wizard's permission page in Robolectric. With VPN consent treated as already
 * given, the test advances the wizard to the page holding a PermissionFragment and taps its
 * continue button twice. It then expects the second tap to have started, for a result, the request
 * that makes the app's receiver a device admin.
 */
package ralvivex.android.activities.ui.wizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import ralvivex.android.DeviceAdminReceiverJusprog;
import ralvivex.android.R;
import ralvivex.android.TestSupport;
import ralvivex.android.activities.WizardActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void deviceAdminRequestNamesTheAppsReceiver() {
        ShadowVpnService.setPrepareResult(null); // VPN consent already given
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // Four calls to MakeProgress are what bring the wizard to the permission page; with fewer,
        // no PermissionFragment is found and page stays null.
        for (int page = 0; page < 4; page++) {
            wizard.MakeProgress();
        }
        // Runs the fragment transactions posted by MakeProgress, so the new page is attached
        // before the fragment list is searched.
        ShadowLooper.idleMainLooper();
        Fragment page = null;
        // If more than one PermissionFragment is attached, the last one in the list is used.
        for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
            if (f instanceof PermissionFragment) page = f;
        }
        page.getView().findViewById(R.id.btn_continue).performClick(); // VPN: granted at once
        page.getView().findViewById(R.id.btn_continue).performClick(); // device admin

        // Robolectric records activities started for a result instead of launching them, so the
        // request is read from the shadow.
        Intent request = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(new ComponentName(wizard, DeviceAdminReceiverJusprog.class),
                request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }
}
