/*
 * Reads the app's status content provider the way another app would, through the ContentResolver.
 * It checks that vpn_status and age_level start at 0 and 99. After a child of level 12 is stored
 * and logged in and the VPN service is run, they must read 1 and 12. Each test begins from
 * TestSupport.reset().
 */
package ralvivex.android.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralvivex.android.TestSupport;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.utils.LogInOutUtil;
import ralvivex.android.vpn.VpnServiceJusprog;

@RunWith(RobolectricTestRunner.class)
public class StatusProviderTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** vpn_status and age_level, as another app reads them. */
    private int[] status() {
        // Builds the query URI from the provider authority and the status path; the cursor is
        // closed by try-with-resources after both columns are read.
        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://ralvivex.android.StatusProvider/status"), null, null, null, null)) {
            // Index 0 of the result holds vpn_status and index 1 holds age_level, which is the
            // order the test indexes them in.
            return new int[] {c.getInt(c.getColumnIndexOrThrow("vpn_status")),
                    c.getInt(c.getColumnIndexOrThrow("age_level"))};
        }
    }

    @Test
    public void reportsVpnStatusAndTheLoggedInChildsAge() {
        assertEquals(0, status()[0]);
        assertEquals(99, status()[1]);

        UserProfile child = new UserProfile();
        child.setType(ProfileType.Child);
        child.setName("kid");
        child.setAgeLevel(12);
        ProfilesDBHelper.getInstance(app).insertProfile(child);
        LogInOutUtil.login(child);
        // start only sends the start intent; Robolectric does not run services on its own.
        VpnServiceJusprog.start(app);
        // Builds the service from the intent that start sent, then drives onCreate and
        // onStartCommand by hand so that vpn_status changes.
        Robolectric.buildService(VpnServiceJusprog.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        assertEquals(1, status()[0]);
        assertEquals(12, status()[1]);
    }
}
