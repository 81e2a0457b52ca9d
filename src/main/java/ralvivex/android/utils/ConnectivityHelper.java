/*
 * getUid asks the system which app uid owns a TCP or UDP connection given its endpoints. It
 * returns -2 below Android 12, -1 for other protocols or when the lookup throws, and otherwise the
 * uid the system reports. hasDnsSetting registers a callback on all networks that keeps the static
 * hasPrivateDnsActive flag updated whenever link properties change; each call registers one more
 * callback.
 */
package ralvivex.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.system.OsConstants;

import java.net.InetSocketAddress;

import ralvivex.android.JusprogApplication;

public class ConnectivityHelper {

    public static boolean hasPrivateDnsActive = false;

    public static int getUid(int protocol, String destinationIp, int destinationPort, String sourceIp, int sourcePort) {
        InetSocketAddress local = new InetSocketAddress(sourceIp, sourcePort);
        InetSocketAddress remote = new InetSocketAddress(destinationIp, destinationPort);

        ConnectivityManager manager = (ConnectivityManager) JusprogApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        int uid = -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (protocol == OsConstants.IPPROTO_TCP || protocol == OsConstants.IPPROTO_UDP) {
                    uid = manager.getConnectionOwnerUid(protocol, local, remote);
                }
            } else {
                // -2 marks an OS version too old for this lookup, which callers can tell apart
                // from -1, a failed or unsupported lookup.
                uid = -2;
            }
        } catch (Exception e) {
            // The exception is swallowed, so a failed lookup returns -1.
            e.getMessage();
        }

        return uid;
    }

    public static void hasDnsSetting() {
        ConnectivityManager manager = (ConnectivityManager) JusprogApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                super.onLinkPropertiesChanged(network, properties);
                // Reflects the last network whose link properties changed, not necessarily the
                // active one.
                hasPrivateDnsActive = properties.isPrivateDnsActive();
            }
        });
    }
}
