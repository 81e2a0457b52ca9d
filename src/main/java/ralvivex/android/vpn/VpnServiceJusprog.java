/*
 * Runs the device VPN. Start and stop arrive as intents carrying an Action extra, and the service
 * persists an isVPNActive flag so a system restart or destroy can resume the same state. Starting
 * sets the flag, starts the blocking-page HTTP server, builds a tunnel over IPv4 and global IPv6
 * that excludes this app and com.android.vending, and hands its descriptor to a native loop on
 * tunnelThread. A timer downloads data every ten minutes and refreshes the logged-in profile.
 * getPacketDecision and isDomainBlocked turn a uid or domain into allow, block or redirect
 * decisions from the session profile and AgeValidator.
 */
package ralvivex.android.vpn;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ralvivex.android.JusprogApplication;
import ralvivex.android.R;
import ralvivex.android.activities.LoginOverviewActivity;
import ralvivex.android.data.model.BlockedApp;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.data.model.remote.model.DownloadResponse;
import ralvivex.android.data.model.remote.model.DownloadResult;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.httpserver.HttpBlockingpageServer;
import ralvivex.android.notification.NotificationHelper;
import ralvivex.android.utils.BlockedAppsUtil;
import ralvivex.android.utils.ConnectivityHelper;
import ralvivex.android.validation.AgeValidator;
import ralvivex.android.validation.ValidationResult;
import ralvivex.android.vpn.models.DNSDecision;
import ralvivex.android.vpn.models.Packet;
import ralvivex.android.vpn.models.PacketDecision;

public class VpnServiceJusprog extends VpnService
{
    /**
     * Static flag set true by startVpn and false by stopVpn or onDestroy.
     */
    public static boolean isRunning=false;
    /**
     * Intent extra key that carries an Action value to onStartCommand.
     */
    public static String INTENT_DATA_ACTION="Action";
    public static final String TAG = "JusProg.VpnService";
    /**
     * Lazy cache of uids (boxed Integer) to block, built by getBlockUIDsList; null means it is
     * rebuilt on next use, which resetIpCache forces.
     */
    public static List blockedUIDs = null;
    private Timer timer;
    private TimerTask timerTask;

    private Thread tunnelThread = null;
    /**
     * Handle returned by nativeInit in onCreate and passed to every instance native call.
     */
    private long jni_context = 0;
    /**
     * Current tunnel descriptor from establish; replaced in startVpn and closed in stopVpn.
     */
    private ParcelFileDescriptor pfd = null;

    public enum Action {start,stop}

    static {
        // The native library must load before any native method runs; if it cannot, the whole
        // process exits.
        try {
            System.loadLibrary("jusprog");
        } catch (UnsatisfiedLinkError e) {
            System.exit(1);
        }
    }

    /**
     * Start and stop both go through startForegroundService, which obliges onStartCommand to call
     * startForeground in either case.
     */
    public static void start(Context context){
        Intent intent = new Intent(context, VpnServiceJusprog.class);
        intent.putExtra(INTENT_DATA_ACTION, Action.start);
        ContextCompat.startForegroundService(context, intent);
    }
    public static void stop(Context context){
        Intent intent = new Intent(context, VpnServiceJusprog.class);
        intent.putExtra(INTENT_DATA_ACTION, Action.stop);
        ContextCompat.startForegroundService(context, intent);
    }
    /**
     * Clears the native IP cache and drops the uid cache, so the next shouldBlock rebuilds it from
     * the current profile.
     */
    public static void resetIpCache(){
        nativeResetIpCache();
        blockedUIDs = null;
    }
    public static void setIpCaching(boolean useCache){
        nativeSetIpCaching(useCache);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        Action action = null;
        Log.d(TAG, "onStartCommand, vpn status before: "+getVPNStatusInPreferences());

        // A null intent is what the system passes when it recreates this START_STICKY service, so
        // the persisted flag decides between start and stop.
        if(intent==null){
            // means system restarted service
            Log.d(TAG, "system restarted service, vpn status: "+getVPNStatusInPreferences());

            boolean shouldStartService = getVPNStatusInPreferences();
            if(shouldStartService){
                action = Action.start;
            } else {
                action = Action.stop;
            }
        } else {
            action = (Action) intent.getSerializableExtra(INTENT_DATA_ACTION);
        }
        switch (action){
            case start:
                Log.d(TAG, "did start vpn cmd");
                // Notification id 1 is used for both commands; even the stop path calls
                // startForeground so the foreground-start requirement is met before stopSelf.
                startForeground(1, getStatusNotification());
                startVpn();
                startSynch();
                break;
            case stop: Log.d(TAG, "did stop vpn cmd");startForeground(1, getStatusNotification());stopVpn();
                stopSynch();
                break;
            default: Log.e(TAG,"Unknown command="+action);break;
        }
        // START_STICKY makes the system recreate the service after it is killed, arriving in the
        // null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "did on create in vpn service");
        // The native context must exist before startVpn, which passes it to nativeStart and
        // nativeRun.
        jni_context = nativeInit(Build.VERSION.SDK_INT);
    }
    @Override
    public void onDestroy(){
        Log.e(TAG, "did on destroy");
        super.onDestroy();
        this.isRunning=false;
        stopSynch();

        // check if it should restart
        if(getVPNStatusInPreferences()){
            // stopVpn clears the flag first, so only a destroy without a preceding stopVpn sends
            // this explicit broadcast to VpnAutostart and leads to a restart.
            sendBroadcast(new Intent(VpnServiceJusprog.this, VpnAutostart.class));
        }
    }

    @Override
    public void onRevoke() {
        Log.e(TAG, "did on revoke");
    }

    private void startSynch() {
        // Cancelling first means a repeated start never leaves two timers running.
        stopSynch();
        timer = new Timer();
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Nothing is downloaded until jpManager has a secret; only the first result is
                    // applied, and the session profile is reloaded from the database only for a
                    // logged-in user.
                    if(JusprogApplication.getInstance().jpManager.getSecret() != null) {
                        DownloadResponse response = JusprogApplication.getInstance().jpManager.downloadJ().get();
                        List<DownloadResult> results = response.getResult();
                        if (results != null && results.size() > 0) {
                            DownloadResult result = results.get(0);
                            result.informDb();
                            if (UserSession.getInstance().userIsLoggedIn()) {
                                UserSession.getInstance().setUserProfile(
                                        ProfilesDBHelper.getInstance(JusprogApplication.getInstance().getApplicationContext()).retrieveLoggedInUser());
                                Log.d("JPM", "Download Result: " + UserSession.getInstance().getUserProfile().getName());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Every exception is logged and swallowed; one escaping run would end the
                    // Timer's thread and with it every later sync.
                    Log.d("JPM", String.valueOf(e.getLocalizedMessage()));
                }
            }
        };
        // First run immediately, then every 600000 ms, i.e. every 10 minutes, on the Timer's own
        // thread.
        timer.scheduleAtFixedRate(timerTask, 0, 600000);
    }
    private void stopSynch(){
        if(this.timerTask!=null){timerTask.cancel();timerTask=null;}
        if(this.timer!=null){timer.cancel();timer=null;}
    }
    private void startVpn() {
        setVPNStatusInPreferences(true);
        this.isRunning=true;
        HttpBlockingpageServer.startServer(getApplicationContext());

        // prepare returns null when VPN permission has already been granted; otherwise no tunnel
        // is built here.
        if (prepare(getApplicationContext()) == null) {
            Log.d(TAG, "vpn permission was granted, starting vpn");
            // The previous descriptor is closed only when establish returned a new one.
            ParcelFileDescriptor old = pfd;
            pfd = getVpnServiceBuilder().establish();
            if (pfd != null)
                startNativeVpn(pfd);
            else
                Log.e(TAG, "could not start vpn service");
            if (old != null && pfd != null)
                try { old.close(); } catch (IOException e) { e.printStackTrace(); }

        } else {
            Log.e(TAG, "no vpn permission was granted, skipping vpn creation");
        }
    }

    private void stopVpn() {
        // Clearing the flag before stopSelf keeps onDestroy from sending the autostart broadcast.
        setVPNStatusInPreferences(false);
        this.isRunning=false;
        HttpBlockingpageServer.stopServer();

        // The native loop is stopped and joined before its descriptor is closed.
        stopNativeVpn(true);
        if (pfd != null)
            try {
                pfd.close();
                pfd = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        stopSelf();
    }

    private void startNativeVpn(final ParcelFileDescriptor vpn)
    {
        // Any running loop is stopped first, so at most one tunnelThread exists; nativeRun blocks
        // on that thread until stopped, and the thread then clears the field itself.
        stopNativeVpn(true);
        nativeStart(jni_context);

        if (tunnelThread == null) {
            tunnelThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    nativeRun(jni_context, vpn.getFd(), true);
                    tunnelThread = null;
                }
            });
            tunnelThread.start();
        }
    }

    private void stopNativeVpn(boolean processNow)
    {
        // nativeStop asks the loop to end; join is retried after every interrupt until the thread
        // has finished.
        if (tunnelThread != null) {
            nativeStop(jni_context);

            Thread t = tunnelThread;
            while (t != null) {
                try {
                    t.join();
                    t = null;
                } catch (InterruptedException ignored) {
                }
            }
            tunnelThread = null;

            // With processNow, nativeClear runs on the same context afterward; both callers here
            // pass true.
            if (processNow)
                nativeClear(jni_context);
        }
    }

    /**
     * The app's own package and com.android.vending are excluded, so their traffic bypasses the
     * tunnel; a package that is not found is only logged.
     */
    private Builder getVpnServiceBuilder(){
        Builder b = new Builder();
        b.setSession(getString(R.string.app_name));
        // DNS servers
        b.addDnsServer("208.67.222.222");
        b.addDnsServer("208.67.220.220");
        // dont route itself
        try {
            b.addDisallowedApplication(getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,e.toString()+"\n"+Log.getStackTraceString(e));
        }
        // dont route the google play store
        try {
            b.addDisallowedApplication("com.android.vending");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,e.toString()+"\n"+Log.getStackTraceString(e));
        }
        // The tunnel gets single-host addresses (/32 and /128); the route with prefix 0 captures
        // all IPv4, while the /3 route covers only global unicast IPv6.
        b.setMtu(10000);
        b.addAddress("10.1.10.1", 32);
        b.addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128);
        b.addRoute("0.0.0.0", 0);
        b.addRoute("2000::", 3);

        return b;
    }
    /**
     * Blocking cases return PacketDecision(false), all others true. With private DNS active and a
     * child profile every packet is blocked; otherwise the packet's uid decides through
     * shouldBlock.
     */
    private PacketDecision getPacketDecision(final Packet packet){
        // block all apps if a private dns is in place, only if the user profile is child
        if(ConnectivityHelper.hasPrivateDnsActive && UserSession.getInstance().getUserProfile() != null
                && UserSession.getInstance().getUserProfile().getType()== ProfileType.Child) {
            return new PacketDecision(false);
        }

        Log.d(TAG,"Testing based on package uid: "+packet.uid);
        if(shouldBlock(packet.uid)) {
            return new PacketDecision(false);
        }
        return new PacketDecision(true);
    }
    /**
     * BLOCK and ALWAYS_BLOCK both give a blocking DNSDecision and show a notification unless the
     * reason is COMPRESS. An allowed domain with a non-empty redirect is answered with the fixed
     * IP of the redirect host, or blocked if no IP is known. Anything else passes unchanged.
     */
    private DNSDecision isDomainBlocked(final String domain){

        ValidationResult result = AgeValidator.validate(domain);

        if( result.getValidationDecision() == ValidationResult.ValidationDecision.BLOCK||
            result.getValidationDecision() == ValidationResult.ValidationDecision.ALWAYS_BLOCK){

            if(result.getValidationReason() != ValidationResult.ValidationReason.COMPRESS)
                NotificationHelper.createAndShowBlockingNotification(getApplicationContext(),domain, result.getValidationReason(),result.getRedirect());

            return new DNSDecision(true);
        }
        else{
            if(result.getValidationDecision() == ValidationResult.ValidationDecision.ALLOW){
                if(result.getRedirect()!=null&&!result.getRedirect().equals("")){
                    String ip = getStaticRedirectIp(result.getRedirect());
                    if(ip==null){
                        return new DNSDecision(true);
                    } else {
                        return new DNSDecision(false, result.getRedirect(), ip);
                    }
                }
            }
        }

        return new DNSDecision(false);
    }

    /**
     * For domains which should be redirected, this method returns the static ip version of the domain.
     */
    private String getStaticRedirectIp(String domain){
        // Only three redirect hosts have a known IP; every other name returns null, which
        // isDomainBlocked turns into a block.
        String blackIp = null;

        if(domain.equals("restrict.youtube.com")||domain.equals("forcesafesearch.google.com") ){
            blackIp = "216.239.38.120";
        }
        else if(domain.equals("strict.bing.com")) {
            blackIp = "204.79.197.220";
        }

        return blackIp;
    }

    /**
     * Builds the cache once from the blocked-apps list, adding the uid of each installed package
     * whose app the current profile blocks; packages not found are skipped. It reads the profile
     * without a null check, and shouldBlock calls it only after confirming one exists. The result
     * stays until resetIpCache.
     */
    public List getBlockUIDsList(){
        List uids = blockedUIDs;
        if(uids==null){
            UserProfile user = UserSession.getInstance().getUserProfile();
            blockedUIDs = uids = new ArrayList();


            for (BlockedApp app : BlockedAppsUtil.getBlockedApps(this)) {
                boolean blockApp = user.isBlockAppEnabled(app.getname());

                if(blockApp) {
                    for (String packageName : app.getPackageNames()) {
                        Log.d(TAG,"Blocking enabled for: "+packageName);
                        try {
                            int uid = getPackageManager().getApplicationInfo(packageName, 0).uid;
                            // The int is boxed to Integer, which is what contains(UID) in
                            // shouldBlock compares against.
                            uids.add( uid );
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return uids;
    }
    /**
     * With no profile every uid is blocked; otherwise only uids in the cached list are.
     */
    public boolean shouldBlock(int UID){
        // should block if userProfile is null, we dont know what we have to block
        if(UserSession.getInstance().getUserProfile()==null) return true;
        else return getBlockUIDsList().contains(UID);
    }

    private void setVPNStatusInPreferences(boolean status){
        SharedPreferences vpnPrefs = getSharedPreferences(
                getString(R.string.vpn_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = vpnPrefs.edit();
        editor.putBoolean("isVPNActive", status);
        // commit writes synchronously, so the flag is stored before onDestroy or VpnAutostart read
        // it.
        editor.commit();
    }

    /**
     * A missing key reads as false, i.e. not active.
     */
    private boolean getVPNStatusInPreferences(){
        SharedPreferences vpnPrefs = getSharedPreferences(
                getString(R.string.vpn_file_key), Context.MODE_PRIVATE);
        return vpnPrefs.getBoolean("isVPNActive", false);
    }

    /**
     * Built anew for each startForeground call; tapping it opens LoginOverviewActivity.
     * FLAG_IMMUTABLE is required for PendingIntents on recent Android releases, and
     * VISIBILITY_SECRET hides the notification on the lock screen.
     */
    private Notification getStatusNotification()
    {
        //create an explicit intent for LoginOverviewActivity
        Intent mainActivityIntent = new Intent(this, LoginOverviewActivity.class);

        //PendingIntent helps to create an intent
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Notification initial configuration
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,"notif_vpn_channel");

        mBuilder.setSmallIcon(R.drawable.ic_vpn_key_black_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentTitle(getString(R.string.notif_vpn_title))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        return mBuilder.build();
    }


    /**
     * JNI native interface
     */

    private static native void nativeResetIpCache();
    private static native void nativeSetIpCaching(boolean val);
    private native void nativeStop(long context);
    private native void nativeClear(long context);
    /**
     * Runs the packet loop on the tunnel fd and returns only after the loop ends, which is why it
     * runs on tunnelThread.
     */
    private native void nativeRun(long context, int tun, boolean fwd53);
    private native void nativeStart(long context);
    /**
     * Returns the handle that is stored in jni_context.
     */
    private native long nativeInit(int sdk);
}
