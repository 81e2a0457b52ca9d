/*
 * Restarts the VPN service when this receiver gets a broadcast, but only if the persisted active
 * flag is still true.
 */
package ralvivex.android.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import ralvivex.android.R;

public class VpnAutostart extends BroadcastReceiver
{
    public static final String TAG = "JusProg.VpnAutostart";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // only start service if vpn status is set active in preferences
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.vpn_file_key), Context.MODE_PRIVATE);
        // Same preference file and isVPNActive key that VpnServiceJusprog writes in startVpn and
        // stopVpn; a missing key reads as false.
        boolean shouldStartVpn = prefs.getBoolean("isVPNActive", false);
        if(shouldStartVpn) {
            Log.e(TAG, "receiver, did autostart vpn");
            VpnServiceJusprog.start(context);
        } else {
            Log.e(TAG, "receiver, did not autostart vpn");
        }
    }
}
