/*
 * Drives JPM pairing end to end against JpmManagerStub, a local server started once per class. The
 * server reads its account data from a temp file, which is refilled from the stub's fixture before
 * each test. The first test pairs through the screens, then logs in as the downloaded adult and
 * child. The second changes the served age and lets the VPN service's sync pick it up, and the
 * third checks the failure toasts. Helpers find login rows, poll with the main looper idled, and
 * call private service methods.
 */
package ralvivex.android.jpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ralvivex.android.JusprogApplication;
import ralvivex.android.R;
import ralvivex.android.TestSupport;
import ralvivex.android.activities.ChildLogedInActivity;
import ralvivex.android.activities.JpmPairActivity;
import ralvivex.android.activities.LoginOverviewActivity;
import ralvivex.android.activities.ManageProfilesActivity;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.utils.FirstRun;
import ralvivex.android.utils.LogInOutUtil;
import ralvivex.android.utils.Utility;
import ralvivex.android.viewModels.PairingViewModel;
import ralvivex.android.vpn.VpnServiceJusprog;
import stubs.JpmManagerStub;

/** Pairing with the JPM manager stand-in, the VPN service's sync, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class JpmPairingTest {
    private static final String CODE = "4711-0815"; // the pairing code in stubs/data/jpm-account.json
    /**
     * The temp file the stub serves; the sync test edits it while the stub is running.
     */
    private static Path data;
    /**
     * One stub instance serves every test in the class and is stopped after the last one.
     */
    private static JpmManagerStub manager;

    @BeforeClass
    public static void startManager() throws Exception {
        data = Files.createTempFile("jpm-account", ".json");
        manager = JpmManagerStub.start(data);
    }

    @AfterClass
    public static void stopManager() {
        manager.stop();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // createTempFile already made the file, so the copy must replace it. Resetting it here
        // undoes the age edit made by the sync test.
        Files.copy(JpmManagerStub.data(), data, StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void rightCodePairsStoresTheAccountAndLocksEditing() throws Exception {
        UserProfile papa = new UserProfile();
        papa.setType(ProfileType.Adult);
        papa.setName("Papa");
        papa.setPassword(Utility.md5("papa1234"));
        ProfilesDBHelper.getInstance(app()).insertProfile(papa);
        // An adult profile with an MD5-hashed password is stored and logged in before the profile
        // manager is opened.
        LogInOutUtil.login(papa);
        ManageProfilesActivity manage = Robolectric.buildActivity(ManageProfilesActivity.class,
                new Intent().putExtra("override-parent-notice", true)).setup().get();

        manage.findViewById(R.id.jpmLinkButton).performClick();
        Intent pairing = shadowOf(manage).getNextStartedActivity();
        assertEquals(JpmPairActivity.class.getName(), pairing.getComponent().getClassName());
        // Robolectric only records the started intent, so the pairing screen is built from it to
        // get the same extras.
        JpmPairActivity pair = Robolectric.buildActivity(JpmPairActivity.class, pairing).setup().get();
        ((EditText) pair.findViewById(R.id.tf_code)).setText(CODE);
        pair.findViewById(R.id.btn_pair).performClick();
        // Pairing finishes off the main thread, and waitFor idles the main looper so its result is
        // delivered and the screen finishes.
        waitFor(pair::isFinishing);

        // Ends the papa session and records the first run before the login overview is built.
        UserSession.getInstance().invalidate();
        FirstRun.writeFirstRun(app());
        LoginOverviewActivity login = Robolectric.buildActivity(LoginOverviewActivity.class).setup().get();
        RecyclerView list = login.findViewById(R.id.rcLoginView);
        // Mama and Lena and their passwords are not created by the test, so these rows exist only
        // if the paired account's profiles were downloaded.
        View mama = row(list, "Mama");
        ((EditText) mama.findViewById(R.id.password)).setText("Sonne2024");
        mama.findViewById(R.id.btnLogin).performClick();
        ManageProfilesActivity locked = Robolectric.buildActivity(ManageProfilesActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // Once the device is paired, the adult's manage screen hides both the add button and the
        // pairing link.
        assertEquals(View.GONE, locked.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.jpmLinkButton).getVisibility());

        // The same login list is reused, so the rows must still be laid out after the first login.
        View lena = row(list, "Lena");
        ((EditText) lena.findViewById(R.id.password)).setText("Mond12");
        lena.findViewById(R.id.btnLogin).performClick();
        ChildLogedInActivity child = Robolectric.buildActivity(ChildLogedInActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // Clears the activities started so far, so that the later peek sees only what the
        // messenger tap starts.
        shadowOf(child).clearNextStartedActivities();
        child.findViewById(R.id.btn_messenger).performClick();
        assertNull(shadowOf(child).peekNextStartedActivity()); // the tap doesn't wait for the network
        waitFor(() -> shadowOf(child).peekNextStartedActivity() != null);
        // The messenger URL carries the child's xid from the account data, here 9c2a4d31-child.
        assertEquals("https://messenger.manager.example/chat/9c2a4d31-child",
                shadowOf(child).getNextStartedActivity().getDataString());
    }

    @Test
    public void syncStoresTheChangedAccountOnItsNextRun() throws Exception {
        PairingViewModel vm = new PairingViewModel();
        // Pairs through the view model directly, with no screen, and waits on each LiveData answer
        // before starting the next request.
        vm.pairDevice(CODE);
        waitFor(() -> vm.getPairingResponse().getValue() != null);
        vm.dowload();
        waitFor(() -> vm.getDownloadResponse().getValue() != null);
        // Logs in the child that the download stored, looked up by its xid.
        LogInOutUtil.login(profiles().userProfileByXid("9c2a4d31-child"));
        // Changes only the served data, so the child's age 16 can reach the app only by a new
        // sync.
        Files.writeString(data, Files.readString(data).replace("\"age\": \"12\"", "\"age\": \"16\""));

        VpnServiceJusprog vpn = Robolectric.buildService(VpnServiceJusprog.class).get();
        // startSynch and stopSynch are called by reflection because the service is built but not
        // started.
        invoke(vpn, "startSynch");
        // Waits on the session's profile first, then checks that the database copy was updated as
        // well.
        waitFor(() -> UserSession.getInstance().getUserProfile().getAgeLevel() == 16);
        // Stops the sync so that its work does not run on into later tests.
        invoke(vpn, "stopSynch");
        assertEquals(16, profiles().userProfileByXid("9c2a4d31-child").getAgeLevel());
    }

    @Test
    public void wrongCodeAndUnknownTokenAreRefused() throws Exception {
        JpmPairActivity pair = Robolectric.buildActivity(JpmPairActivity.class).setup().get();
        ((EditText) pair.findViewById(R.id.tf_code)).setText("1234-5678");
        pair.findViewById(R.id.btn_pair).performClick();
        // The code 1234-5678 does not match the stub's account, so pairing fails: the
        // pairing-failure toast is shown, and the screen stays open and unpaired.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(pair.getString(R.string.pairingFailure), ShadowToast.getTextOfLatestToast());
        assertFalse(pair.isFinishing());
        assertFalse(app().jpManager.isJPMManagerPaired());

        // the right code pairs, but the download is refused: the spinner goes and the user is told
        app().jpManager.setToken("not-issued");
        ((EditText) pair.findViewById(R.id.tf_code)).setText(CODE);
        pair.findViewById(R.id.btn_pair).performClick();
        // Two toasts are expected in total, the earlier pairing failure plus the download failure.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(app().jpManager.isJPMManagerPaired());
        assertEquals(pair.getString(R.string.downloadFailure), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, pair.findViewById(R.id.pb).getVisibility());
        assertFalse(pair.isFinishing());
        // The refused download leaves no child profiles stored.
        assertTrue(profiles().getAllProfiles(ProfileType.Child.name()).isEmpty());
    }

    /**
     * Finds the login row whose name text equals name, and throws AssertionError if none matches.
     */
    private static View row(RecyclerView list, String name) {
        // With no window in the test, the list is measured and laid out by hand at 1000 by 5000
        // pixels so the adapter binds its rows; only rows that fit in that height can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txtName);
            // contentEquals compares the String with the CharSequence that getText returns.
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no login row " + name);
    }

    /**
     * Polls done every 20 ms for up to 30 seconds, idling the main looper each time so callbacks
     * posted from background threads can run. The condition is checked before the first sleep, and
     * the test fails with "timed out" once the deadline passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void invoke(Object target, String method) throws Exception {
        // getDeclaredMethod finds only no-argument methods declared on the runtime class itself,
        // not inherited ones; setAccessible allows private methods.
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(target);
    }

    private static JusprogApplication app() {
        return JusprogApplication.getInstance();
    }

    private static ProfilesDBHelper profiles() {
        return ProfilesDBHelper.getInstance(app());
    }
}
