/*
 * Robolectric tests of VpnServiceJusprog's lifecycle and of the decisions it gives the tunnel. The
 * static start and stop helpers only post a service intent; run picks that intent up and delivers
 * it as a start command, and a controller passed back in lets one service instance be started,
 * restarted and stopped. The tests check the foreground notification, the isVPNActive preference
 * and isRunning, and that the tunnel thread reaches nativeRun. They also check that timer threads
 * end, that a destroyed service is restarted, and which app uids the child profile blocks. The
 * private DNS and packet callbacks are reached by reflection, and the page server on port 7766 is
 * probed directly.
 */
package ralvivex.android.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ralvivex.android.R;
import ralvivex.android.TestSupport;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.utils.LogInOutUtil;
import ralvivex.android.utils.Utility;
import ralvivex.android.vpn.models.DNSDecision;
import ralvivex.android.vpn.models.Packet;
import ralvivex.android.vpn.models.PacketDecision;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the flag that start sets and stop clears, from the preferences file named by
     * vpn_file_key. An absent entry counts as false.
     */
    private boolean vpnFlag() {
        return app.getSharedPreferences(app.getString(R.string.vpn_file_key), Context.MODE_PRIVATE)
                .getBoolean("isVPNActive", false);
    }

    /** Runs the service command that the last start or stop call asked for. */
    private ServiceController<VpnServiceJusprog> run(ServiceController<VpnServiceJusprog> c) {
        // Takes the intent of the latest start or stop call from the shadow application. A null
        // controller builds and creates a new service; otherwise the command goes to the service
        // already running, so a stop reaches the same instance that was started.
        Intent intent = shadowOf(app).getNextStartedService();
        if (c == null) c = Robolectric.buildService(VpnServiceJusprog.class, intent).create();
        // The command is delivered with flags 0 and start id 1.
        return c.withIntent(intent).startCommand(0, 1);
    }

    /** With VPN consent the tunnel runs on the established interface until stop. */
    @Test
    public void startRunsTheTunnelInForegroundAndStopEndsItAndClearsTheFlag() throws Exception {
        ShadowVpnService.setPrepareResult(null); // the user gave VPN consent
        VpnServiceJusprog.start(app);
        ServiceController<VpnServiceJusprog> c = run(null);
        VpnServiceJusprog service = c.get();
        assertEquals(app.getString(R.string.notif_vpn_title),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertTrue(vpnFlag());
        assertTrue(VpnServiceJusprog.isRunning);
        // pfd and tunnelThread are private, so they are read by reflection. A non-negative
        // descriptor shows the established interface is open.
        ParcelFileDescriptor tun = (ParcelFileDescriptor) field(service, "pfd");
        assertTrue(tun.getFd() >= 0);
        Thread tunnel = (Thread) field(service, "tunnelThread");
        // The tunnel thread starts asynchronously, so its stack is polled every 10 ms for up to 5
        // seconds until nativeRun is on top.
        long end = System.currentTimeMillis() + 5000;
        while (!inNativeRun(tunnel) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue("the tunnel thread runs nativeRun", inNativeRun(tunnel));

        VpnServiceJusprog.stop(app);
        run(c);
        // After stop, the tunnel thread must have ended, its field must be cleared, and the
        // descriptor must be closed.
        assertFalse(tunnel.isAlive());
        assertNull(field(service, "tunnelThread"));
        assertThrows(IllegalStateException.class, tun::getFd); // closed
        assertFalse(vpnFlag());
        assertFalse(VpnServiceJusprog.isRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A stop comes through startForegroundService too, so it enters the foreground before it stops. */
    @Test
    public void stopEntersTheForegroundBeforeItStops() {
        VpnServiceJusprog.stop(app);
        VpnServiceJusprog service = run(null).get();
        // A foreground notification with id 1 is present even though only a stop was asked for.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Each start replaces the sync timer, and no timer thread of the service outlives it. */
    @Test
    public void noSyncTimerOutlivesTheService() throws Exception {
        // A snapshot of the threads alive before the test, so that only timer threads created
        // during the test are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        VpnServiceJusprog.start(app);
        ServiceController<VpnServiceJusprog> c = run(null);
        // A second start on the same controller, which has to replace the first timer rather than
        // add another.
        VpnServiceJusprog.start(app);
        run(c);
        VpnServiceJusprog.stop(app);
        run(c).destroy();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Timer-N is the default name java.util.Timer gives its thread.
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                // Joining for up to 5 seconds gives a cancelled timer time to let its thread end
                // before the check.
                t.join(5000);
                assertFalse(t.getName() + " still runs", t.isAlive());
            }
        }
    }

    private static boolean inNativeRun(Thread t) {
        StackTraceElement[] stack = t.getStackTrace();
        // Only the top frame counts. A thread that has not started or has ended has an empty stack
        // and gives false.
        return stack.length > 0 && stack[0].getMethodName().equals("nativeRun");
    }

    private static Object field(VpnServiceJusprog service, String name) throws Exception {
        Field f = VpnServiceJusprog.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(service);
    }

    @Test
    public void autostartRunsTheServiceOnlyWhenTheFlagIsSet() {
        // The flag is unset here, so the boot broadcast, delivered by idling the main looper, must
        // start no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        // destroyed while still meant to run: onDestroy asks VpnAutostart to start it again
        VpnServiceJusprog.start(app);
        // Destroyed without a stop, so the flag that start set stays true.
        run(null).destroy();
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(app).getNextStartedService();
        // The restart request carries the start action as a serializable extra.
        assertEquals(VpnServiceJusprog.Action.start,
                restart.getSerializableExtra(VpnServiceJusprog.INTENT_DATA_ACTION));
    }

    @Test
    public void blockedUidsAreThoseOfTheChildsEnabledGroups() {
        install("com.whatsapp", 10101);          // messenger: enabled
        install("com.instagram.android", 10102); // social_media: disabled
        install("org.torproject.android", 10103); // tor: no entry, so enabled
        UserProfile child = new UserProfile();
        child.setType(ProfileType.Child);
        child.setName("kid");
        child.setAgeLevel(12);
        child.setBlockAppEnabled("messenger", true);
        child.setBlockAppEnabled("social_media", false);
        ProfilesDBHelper.getInstance(app).insertProfile(child);
        LogInOutUtil.login(child);
        VpnServiceJusprog.resetIpCache();

        VpnServiceJusprog service = Robolectric.setupService(VpnServiceJusprog.class);
        // Compared as sets, so order and duplicates do not matter: 10102 is left out because
        // social_media is disabled, and 10103 is in because tor has no entry.
        assertEquals(new HashSet<>(Arrays.asList(10101, 10103)), new HashSet<>(service.getBlockUIDsList()));
        assertTrue(service.shouldBlock(10101));
        assertFalse(service.shouldBlock(10102));
    }

    /** The decisions the native tunnel asks the service for (private callbacks, by reflection). */
    @Test
    public void tunnelDecisionsFollowTheValidation() throws Exception {
        install("com.whatsapp", 10101);
        UserProfile child = new UserProfile();
        child.setType(ProfileType.Child);
        child.setName("kid");
        child.setAgeLevel(12);
        child.setBigPortals(Utility.getBigPortals(12));
        child.setBlockAppEnabled("messenger", true);
        ProfilesDBHelper.getInstance(app).insertProfile(child);
        LogInOutUtil.login(child);
        VpnServiceJusprog service = Robolectric.setupService(VpnServiceJusprog.class);

        // A blocked domain also posts a notification, and exactly one is expected.
        DNSDecision blocked = (DNSDecision) callback(service, "isDomainBlocked", String.class, "twitter.com");
        assertTrue(blocked.isBlocked);
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        DNSDecision safe = (DNSDecision) callback(service, "isDomainBlocked", String.class, "www.youtube.com");
        assertFalse(safe.isBlocked);
        assertEquals("216.239.38.120", safe.redirectAddress);

        Packet packet = new Packet();
        packet.uid = 10101;
        // Uid 10101 belongs to com.whatsapp in the enabled messenger group, so it is refused. Uid
        // 10200 belongs to no installed package, so it is allowed.
        assertFalse(((PacketDecision) callback(service, "getPacketDecision", Packet.class, packet)).isAllowed);
        packet.uid = 10200;
        assertTrue(((PacketDecision) callback(service, "getPacketDecision", Packet.class, packet)).isAllowed);
    }

    private static Object callback(VpnServiceJusprog service, String name, Class<?> type, Object arg) throws Exception {
        // The lookup needs the exact parameter type. The callbacks are private, hence
        // setAccessible.
        Method m = VpnServiceJusprog.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(service, arg);
    }

    @Test
    public void pageServerAnswersOnlyWhileTheServiceRuns() throws Exception {
        VpnServiceJusprog.start(app);
        ServiceController<VpnServiceJusprog> c = run(null);
        // The page server listens on port 7766 while the service runs, and must answer with status
        // 200 and an HTML page.
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:7766/").openConnection();
        assertEquals(200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html>"));
        }

        VpnServiceJusprog.stop(app);
        run(c);
        // After stop, a refused connection raises ConnectException, which passes. Any answer at
        // all fails the test with an AssertionError, and any other exception propagates and fails
        // it too.
        try {
            ((HttpURLConnection) new URL("http://localhost:7766/").openConnection()).getResponseCode();
            throw new AssertionError("page server still answers after stop");
        } catch (ConnectException expected) {
        }
    }

    /**
     * Registers a package with a fixed uid in the shadow package manager, so that the service can
     * map the package to that uid.
     */
    private void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
