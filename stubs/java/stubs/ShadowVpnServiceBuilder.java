package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stands in for the device's VPN interface, which Robolectric lacks: a shadow of
 * VpnService.Builder with the members that VpnServiceJusprog's builder needs. Addresses, routes
 * and DNS servers are parsed on the JVM (Android's hidden InetAddress.parseNumericAddress is
 * missing there) and kept by the real builder, a disallowed application must be installed, and
 * establish() hands back one end of a pipe as the tun descriptor. Installed for every Robolectric
 * run by src/test/resources/robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;
    /** Both ends of the pipe; the other end stays open while the tun end is in use. */
    private ParcelFileDescriptor[] pipe;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    /** As the device does: a package that isn't installed is refused. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return pipe[0];
    }

    private static InetAddress numeric(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
