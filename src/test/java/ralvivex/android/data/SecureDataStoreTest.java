/*
 * Checks that the JPM pairing values persist in secure storage. The application's store writes a
 * device UUID and a secret. A new JPManager, built over a fresh SecureDataStoreManager, must then
 * read both back and report itself paired.
 */
package ralvivex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralvivex.android.JusprogApplication;
import ralvivex.android.TestSupport;
import ralvivex.android.jpm.JPManager;
import ralvivex.android.utils.StorageKeysKt;

@RunWith(RobolectricTestRunner.class)
public class SecureDataStoreTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void appStartsAndJpmValuesSurviveANewStore() {
        JusprogApplication app = (JusprogApplication) RuntimeEnvironment.getApplication();
        app.dataStoreManager.writeString(StorageKeysKt.SK_DEVICEUUID, "uuid-1");
        app.dataStoreManager.writeString(StorageKeysKt.SK_DEVICESECRET, "secret-1");

        // A new store instance makes the values come from storage and not from state held by the
        // application's own manager.
        JPManager reopened = new JPManager(app.jpmRepository, new SecureDataStoreManager(app));
        assertEquals("uuid-1", reopened.getUUID());
        assertEquals("secret-1", reopened.getSecret());
        // Only the UUID and the secret are written, so the paired state must follow from those two
        // stored values.
        assertTrue(reopened.isJPMManagerPaired());
    }
}
