/*
 * Static wrappers for three single platform calls. They set opportunistic private DNS through a
 * device admin, start ProtectionService in the foreground with notification id 4401, and mark a
 * VPN builder as unmetered.
 */
package app.policy;

import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

import com.dorrabex.dpc.ProtectionService;

public abstract class ApiHelpers {
    public static void setPrivateDnsOpportunistic(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setGlobalPrivateDnsModeOpportunistic(admin);
    }

    public static void startForegroundNotification(ProtectionService service, Notification notif) {
        service.startForeground(4401, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }

    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
