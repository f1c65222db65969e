/*
 * Drives ProtectionService under Robolectric on a device-owner phone whose preferences already
 * describe an enrolled adult-edition device. One test stores a held policy change that is due,
 * checks that starting the service applies it, then checks that a second change is applied on the
 * next minute tick of the main looper. The other test sets up a helper accessibility service and
 * checks that switching it off in the secure settings raises notice 4410 and suspends the listed
 * app, and that switching it back on undoes both. All state passes through the dorrabex
 * device-protected preferences, which prefs() opens.
 */
package com.dorrabex.dpc;

import static com.dorrabex.dpc.TestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 6: the protection service's minute ticker and its watch on the accessibility settings (helper watchdog). */
@RunWith(RobolectricTestRunner.class)
public class ProtectionServiceTest {
    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, FamilyDeviceAdminReceiver.class);
        // The camera block and package suspension checked below both need device owner.
        shadowOf(dpm).setDeviceOwner(admin);
        // An enrolled adult-edition device at level 1; the tests read level changes against this
        // starting value.
        prefs().edit().putString("edition", "adult").putString("device_id", "d1").putString("device_secret", "s1")
                .putInt("adult_level", 1).commit();
    }

    @Test
    public void tickerPutsADueHeldChangeInForceAndComesBackEveryMinute() throws Exception {
        // The held change fell due one millisecond ago, so starting the service is enough to apply
        // it.
        prefs().edit().putString("pending_weaker_json", "{\"id\":\"level-2\",\"cameraDisabled\":true,\"adultLevel\":2}")
                .putLong("pending_weaker_due", System.currentTimeMillis() - 1).commit();
        Robolectric.buildService(ProtectionService.class).create().startCommand(0, 1);
        // Applying it turns the camera block on through the device policy manager, records level 2
        // and stores the change as the last policy.
        waitFor(() -> dpm.getCameraDisabled(admin));
        assertEquals(2, prefs().getInt("adult_level", 0));
        assertTrue(prefs().getString("last_policy_json", "").contains("level-2"));

        // A second held change at level 1, left for the ticker to find.
        prefs().edit().putString("pending_weaker_json", "{\"id\":\"level-1\",\"adultLevel\":1}").commit();
        // 59 s of main-looper time is one second short of the minute, so the change is still held;
        // the next second brings the tick that applies it and lifts the camera block.
        ShadowLooper.idleMainLooper(59, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(prefs().getString("pending_weaker_json", null));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        waitFor(() -> !dpm.getCameraDisabled(admin));
        assertEquals(1, prefs().getInt("adult_level", 0));
    }

    @Test
    public void helperSwitchedOffRaisesNotice4410AndSuspendsItsAppsUntilItIsBackOn() throws Exception {
        install("org.example.blur", "Blur");
        install("org.example.browser", "Browser");
        ComponentName blur = new ComponentName("org.example.blur", "org.example.blur.Blur");
        // Registering the component with the AccessibilityService action gives the blur app an
        // accessibility service.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(blur);
        shadowOf(app.getPackageManager()).addIntentFilterForService(blur,
                new IntentFilter("android.accessibilityservice.AccessibilityService"));
        // The helper starts switched on, written in the setting's package/class form.
        accessibility("org.example.blur/org.example.blur.Blur");
        // helper_apps names the helper to watch, and helperOffApps in the last policy lists the
        // app to suspend while the helper is off.
        prefs().edit().putStringSet("helper_apps", Collections.singleton("org.example.blur"))
                .putString("last_policy_json", "{\"helperApps\":[\"org.example.blur\"],\"helperOffApps\":[\"org.example.browser\"]}")
                .commit();
        Robolectric.buildService(ProtectionService.class).create().startCommand(0, 1);
        // helper_report appears once the service has made its first check, so the switch-off below
        // is seen as a change.
        waitFor(() -> prefs().getString("helper_report", null) != null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        accessibility("");
        // Polls until both the notice and the suspension show.
        waitFor(() -> shadowOf(nm).getNotification(4410) != null && suspended("org.example.browser"));
        Notification notice = shadowOf(nm).getNotification(4410);
        // The title uses the helper's label, set by install.
        assertEquals("Switch Blur back on", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("helpers", notice.getChannelId());
        assertTrue(prefs().getBoolean("helper_off", false));

        accessibility("org.example.blur/org.example.blur.Blur");
        // Switching the helper back on cancels notice 4410, lifts the suspension and clears
        // helper_off.
        waitFor(() -> shadowOf(nm).getNotification(4410) == null && !suspended("org.example.browser"));
        assertFalse(prefs().getBoolean("helper_off", true));
    }

    /** Android's settings provider tells the observers of a setting when it changes. */
    private void accessibility(String enabled) {
        // Writes the setting, then notifies the setting's URI, which is what reaches a
        // ContentObserver registered on it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled);
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), null);
    }

    private boolean suspended(String pkg) {
        try {
            // isPackageSuspended declares a checked exception, so it is turned into an
            // AssertionError that fits inside a waitFor lambda.
            return dpm.isPackageSuspended(admin, pkg);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private SharedPreferences prefs() {
        return app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
    }

    /**
     * No launcher activity is added here; only the package and its label are needed.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

}
