package ralvivex.android;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver that the wizard's permission page asks the user to activate; its
 * policies are in res/xml/device_admin.xml.
 */
public class DeviceAdminReceiverJusprog extends DeviceAdminReceiver {
}
