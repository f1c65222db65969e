/*
 * Checks what the package receiver does when ACTION_PACKAGE_ADDED arrives on an adult-edition
 * phone where this app is device owner. setUp gives WorkManager an instance, stores a policy in
 * the device-protected preferences and makes sure the receiver is registered. Each test installs a
 * launchable package in the shadow PackageManager and sends the broadcast. It then waits for a new
 * request under the unique sync work name, and only after that reads hidden and suspended state
 * from DevicePolicyManager.
 */
package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.dorrabex.dpc.FamilyDeviceAdminReceiver;

/** Job 4: an app installed on an adult phone, seen by the receiver that the start registers. */
@RunWith(RobolectricTestRunner.class)
public class NewAppCheckTest {
    /**
     * The name word "game" is the only suspension rule, so every test package is a candidate; the
     * helper app list exempts com.example.gamehelper.
     */
    private static final String POLICY = "{\"userRestrictions\":[\"no_install_apps\"],\"suspensionEnabled\":true,"
            + "\"suspendNameWords\":[\"game\"],\"helperApps\":[\"com.example.gamehelper\"]}";
    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, FamilyDeviceAdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        // Robolectric creates the manifest's startup provider only on first use: a WorkManager for this Application.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, new Configuration.Builder().build()));
        // commit() writes at once, so the receiver reads these values on the first broadcast; the
        // last test changes the edition to family.
        prefs().edit().putString("edition", "adult").putString("device_id", "d1").putString("device_secret", "s1")
                .putString("last_policy_json", POLICY).commit();
        // The start registered the receiver unless an earlier test in this JVM left the static flag set.
        if (shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == PackageReceiverRegistry.receiver)) {
            PackageReceiverRegistry.registered = false;
            PackageReceiverRegistry.INSTANCE.register(app);
        }
    }

    @Test
    public void newAppIsHiddenAndASyncIsQueued() throws Exception {
        install("com.example.newgame");
        // Taken after install and before the broadcast, so only a request queued by this broadcast
        // counts as new.
        Set<UUID> before = queued();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newgame")));
        waitForNewWork(before);

        assertTrue(dpm.isApplicationHidden(admin, "com.example.newgame"));
        // The last listed entry is taken as this broadcast's request, and it must wait for a
        // connected network.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorrabex-sync-now").get();
        assertEquals(NetworkType.CONNECTED, work.get(work.size() - 1).getConstraints().getRequiredNetworkType());
    }

    @Test
    public void updatedAndHelperAppsStayVisibleAndOtherPhonesAreLeftAlone() throws Exception {
        install("com.example.oldgame");
        install("com.example.gamehelper");
        Set<UUID> before = queued();
        // EXTRA_REPLACING marks an update: the app stays visible, yet the name word still suspends
        // it.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.oldgame"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        // Each wait returns the larger set, so the next wait needs yet another new request.
        before = waitForNewWork(before);
        assertFalse(dpm.isApplicationHidden(admin, "com.example.oldgame"));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.oldgame"));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gamehelper")));
        before = waitForNewWork(before);
        assertFalse(dpm.isApplicationHidden(admin, "com.example.gamehelper"));
        assertFalse(dpm.isPackageSuspended(admin, "com.example.gamehelper"));

        prefs().edit().putString("edition", "family").commit();
        install("com.example.familygame");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.familygame")));
        // With nothing to wait for, only main-thread work is run; the queue must still equal the
        // set the last wait returned.
        ShadowLooper.idleMainLooper();
        assertEquals(before, queued());
        assertFalse(dpm.isApplicationHidden(admin, "com.example.familygame"));
    }

    /**
     * Blocks on the future for every request under the unique work name and keeps only their ids.
     */
    private Set<UUID> queued() throws Exception {
        Set<UUID> ids = new HashSet<>();
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorrabex-sync-now").get()) ids.add(info.getId());
        return ids;
    }

    /** The check's last step queues the sync: once a new request is there, the check is done. */
    private Set<UUID> waitForNewWork(Set<UUID> before) throws Exception {
        // At most 500 rounds 20 ms apart, about 10 seconds. A round returns as soon as any id is
        // missing from before, e.g. before {A}, now {A, B}.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Set<UUID> now = queued();
            if (!before.containsAll(now)) return now;
            Thread.sleep(20);
        }
        throw new AssertionError("no dorrabex-sync-now request was queued");
    }

    private SharedPreferences prefs() {
        return app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
    }

    /**
     * A bare package plus a MAIN/LAUNCHER activity, so it resolves as a launchable app.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
