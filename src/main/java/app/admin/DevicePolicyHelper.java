/*
 * Static wrapper for a device-owner call that needs Android R: make the device take its time from
 * the network.
 */
package app.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

public abstract class DevicePolicyHelper {
    public static void forceNetworkTime(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setAutoTimeEnabled(admin, true);
    }
}
