/*
 * Tests PolicyDecoder and DevicePolicyApplier against the shadow DevicePolicyManager, with this
 * app set as device owner. Each test decodes a policy from JSON and applies it, or part of it. It
 * then reads the outcome from DevicePolicyManager, UserManager, the device-protected preferences
 * and the returned SyncReport with its applied and skipped entries. The cases cover decoded
 * defaults and every field, restrictions skipped for API level or an open update window, undoing
 * the previous policy, the path without an owner and how the suspension list is built.
 */
package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.os.Build;
import android.os.UserManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.dorrabex.dpc.FamilyDeviceAdminReceiver;

/** Job 1 and 2 of the policy engine: the server's policy JSON decoded, then put in force as device owner. */
@RunWith(RobolectricTestRunner.class)
public class PolicyEngineTest {
    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, FamilyDeviceAdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
    }

    @Test
    public void decodedPolicyIsPutInForceAndReportedAsApplied() throws Exception {
        // An installed launcher app, so the suspension below has a real package to act on.
        install("com.example.games", "Games", true);
        Policy policy = PolicyDecoder.decode(new JSONObject("{\"id\":\"p\",\"version\":3,"
                + "\"userRestrictions\":[\"no_sms\",\"no_config_wifi\"],\"suspensionEnabled\":true,"
                + "\"suspendPackages\":[\"com.example.games\"],\"cameraDisabled\":true,\"helperApps\":[\"com.example.helper\"]}"));

        SyncReport report = new DevicePolicyApplier(app).applyPolicy(policy);

        assertTrue(restricted("no_sms"));
        assertTrue(restricted("no_config_wifi"));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.games"));
        assertTrue(dpm.getCameraDisabled(admin));
        // Applied entries are "kind:value" strings such as restriction:no_sms and camera:off; the
        // whole list is the failure message.
        assertTrue(report.applied.toString(), report.applied.containsAll(Arrays.asList(
                "restriction:no_sms", "restriction:no_config_wifi", "suspend:com.example.games", "camera:off")));
        assertEquals(3, report.policyVersion);
        assertTrue(report.isDeviceOwner);
        // unappliedRestrictions compares the policy's restrictions with what is in force now: none
        // right after applying, only no_sms once it is cleared behind the applier's back.
        assertTrue(new DevicePolicyApplier(app).unappliedRestrictions(policy).isEmpty());
        dpm.clearUserRestriction(admin, "no_sms");
        // List.copyOf turns whatever collection comes back into a List, so equals compares
        // contents.
        assertEquals(List.of("no_sms"), List.copyOf(new DevicePolicyApplier(app).unappliedRestrictions(policy)));
        // Helper apps go to the preferences as a string set.
        assertEquals(Collections.singleton("com.example.helper"), prefs().getStringSet("helper_apps", null));
    }

    @Test
    public void absentKeysTakeTheDefaultsAndEveryKeyFillsItsField() throws Exception {
        // The expected Policy holds no blank string, so a blank privateDnsHost must decode to its
        // default, like an absent key.
        Policy defaults = PolicyDecoder.decode(new JSONObject("{\"privateDnsHost\":\" \"}"));
        List<String> none = Collections.emptyList();
        // 43 arguments, one for each field counted below.
        assertEquals(new Policy("unknown", -1, "", "active", none, true, null, none, none, false, none, null, null,
                false, false, "prompt", 0L, none, "hold", 120, 300, false, false, false, none, none, none, none, none,
                none, none, false, none, false, "women", null, false, none, null, null, null, -99, null), defaults);

        // Every key gets a value unlike its default, so the loop can tell that each key reached a
        // field of its own.
        Policy full = PolicyDecoder.decode(new JSONObject("{\"id\":\"p1\",\"version\":7,\"displayName\":\"L\","
                + "\"stage\":\"release\",\"userRestrictions\":[\"no_sms\"],\"backupServiceEnabled\":false,"
                + "\"privateDnsHost\":\"dns.example\",\"hiddenPackages\":[\"a\",\"\"],\"protectedPackages\":[\"b\"],"
                + "\"kioskEnabled\":true,\"kioskPackages\":[\"c\"],\"chromeRestrictions\":{\"x\":1},\"oemConfig\":{\"y\":{}},"
                + "\"cameraDisabled\":true,\"screenCaptureDisabled\":true,\"permissionPolicy\":\"deny\","
                + "\"maxTimeToLockMs\":60000,\"keyguardFeaturesDisabled\":[\"camera\"],\"systemUpdateMode\":\"automatic\","
                + "\"updateWindowStart\":60,\"updateWindowEnd\":90,\"userControlDisabledSelf\":true,"
                + "\"suspensionEnabled\":true,\"suspendBrowsers\":true,\"suspendPackages\":[\"d\"],\"suspendChosen\":[\"e\"],"
                + "\"suspendKeep\":[\"f\"],\"suspendExceptions\":[\"g\"],\"suspendNameWords\":[\"game\"],"
                + "\"helperApps\":[\"h\"],\"helperOffApps\":[\"i\"],\"screenFilterOn\":true,\"screenFilterApps\":[\"j\"],"
                + "\"faceBlurOn\":true,\"faceBlurWho\":\"men\",\"nightCut\":{\"start\":\"22:00\",\"end\":\"06:00\","
                + "\"timeZone\":\"UTC\",\"allowed\":[\"k\"]},\"autoTimeRequired\":true,\"nightRestrictions\":[\"no_sms\"],"
                + "\"permittedKeyboards\":[\"l\"],\"updateWindow\":{\"until\":5,\"stores\":[\"m\"],\"apps\":[\"n\"],"
                + "\"lifts\":[\"no_sms\"]},\"frpAccounts\":[\"o\"],\"adultLevel\":2,\"filterVpn\":{\"lockdown\":true,"
                + "\"blocked\":[\"p\"],\"upstream\":[\"q\"],\"blockedNames\":[\"r\"],\"safeSearch\":true}}"));
        int fields = 0;
        // getFields lists public fields only; static ones are skipped so that only instance values
        // are compared and counted, with the field name as the failure message.
        for (Field f : Policy.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            fields++;
            assertNotEquals(f.getName(), f.get(defaults), f.get(full));
        }
        // A new field fails here unless the count changes, and fails in the loop if no key above
        // sets it.
        assertEquals(43, fields);
        // Empty strings in a package list are dropped: ["a", ""] decodes to ["a"].
        assertEquals(Collections.singletonList("a"), full.hiddenPackages);
        assertEquals(new Window("22:00", "06:00", "UTC", List.of("k")), full.nightCut);
        assertEquals(new PolicyUpdateWindow(5, List.of("m"), List.of("n"), List.of("no_sms")), full.updateWindow);
        assertEquals(new FilterVpnSettings(true, List.of("p"), List.of("q"), List.of("r"), true), full.filterVpn);
    }

    @Test
    public void restrictionsTooNewForTheDeviceOrLiftedForTheUpdateWindowAreSkipped() throws Exception {
        // The update window ends ten minutes from now, so it is open while the policy is applied
        // and lifts no_install_apps.
        Policy policy = PolicyDecoder.decode(new JSONObject("{\"userRestrictions\":[\"no_add_private_profile\","
                + "\"no_install_apps\",\"no_sms\"],\"updateWindow\":{\"until\":" + (System.currentTimeMillis() + 600_000)
                + ",\"lifts\":[\"no_install_apps\"]}}"));
        // 34 is one below what no_add_private_profile needs. The finally block sets 35 back even
        // if applyPolicy throws, since the static field is seen by later tests in the JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        SyncReport report;
        try {
            report = new DevicePolicyApplier(app).applyPolicy(policy);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertTrue(report.skipped.toString(), report.skipped.containsAll(Arrays.asList(
                "no_add_private_profile (needs Android API 35)", "no_install_apps (lifted for the update window)")));
        // Skipped restrictions stay off, while no_sms from the same list is still set.
        assertFalse(restricted("no_add_private_profile"));
        assertFalse(restricted("no_install_apps"));
        assertTrue(restricted("no_sms"));
    }

    @Test
    public void nextPolicyUndoesWhatTheLastSetAndUnknownValuesAreSkipped() throws Exception {
        install("com.example.games", "Games", true);
        // One applier applies both policies, and the second names none of the first one's
        // settings.
        DevicePolicyApplier applier = new DevicePolicyApplier(app);
        applier.applyPolicy(PolicyDecoder.decode(new JSONObject("{\"userRestrictions\":[\"no_sms\"],"
                + "\"suspensionEnabled\":true,\"suspendPackages\":[\"com.example.games\"],\"permissionPolicy\":\"deny\"}")));
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY, dpm.getPermissionPolicy(admin));

        // Each value here is unknown to the applier and lands in skipped.
        SyncReport report = applier.applyPolicy(PolicyDecoder.decode(new JSONObject("{\"permissionPolicy\":\"sometimes\","
                + "\"keyguardFeaturesDisabled\":[\"nose\"],\"systemUpdateMode\":\"weekly\"}")));

        // Settings the new policy no longer names are undone: the restriction is cleared and the
        // app unsuspended.
        assertFalse(restricted("no_sms"));
        assertFalse(dpm.isPackageSuspended(admin, "com.example.games"));
        assertTrue(report.skipped.toString(), report.skipped.containsAll(Arrays.asList("permission policy sometimes (unknown)",
                "keyguard nose (unknown)", "system updates weekly (unknown)")));
        // An unknown permission policy leaves the last one in force instead of resetting it.
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY, dpm.getPermissionPolicy(admin));
    }

    @Test
    public void withoutDeviceOwnerNothingIsSetButThePolicyIsRemembered() throws Exception {
        shadowOf(dpm).setDeviceOwner(null);
        DevicePolicyApplier applier = new DevicePolicyApplier(app);
        SyncReport report = applier.applyPolicy(PolicyDecoder.decode(new JSONObject(
                "{\"cameraDisabled\":true,\"userRestrictions\":[\"no_sms\"],\"faceBlurOn\":true,\"adultLevel\":2}")));
        assertFalse(applier.isDeviceOwner());
        assertFalse(report.isDeviceOwner);
        // Without an owner the report holds exactly one skipped entry standing for everything.
        assertEquals(Collections.singletonList("all settings (not device owner)"), report.skipped);
        assertTrue(report.applied.isEmpty());
        assertFalse(dpm.getCameraDisabled(admin));
        // Values kept in the app's own preferences, face blur and adult level, are still written.
        assertTrue(prefs().getBoolean("face_blur_on", false));
        assertEquals(2, prefs().getInt("adult_level", 0));
    }

    @Test
    public void suspensionListSparesKeptHelperAndOwnAppsAndAddsHelperOffApps() throws Exception {
        install("com.example.games", "Games", true);
        install("com.example.gamehub", "Game hub", true);
        install("com.example.keyboard", "Keys", true);
        install("com.example.video", "Video", true);
        // The mix: a listed installed app, a missing package, this app's own package, a name
        // match, a kept app that is also chosen, and a helper-off app.
        Policy policy = PolicyDecoder.decode(new JSONObject("{\"suspensionEnabled\":true,"
                + "\"suspendPackages\":[\"com.example.games\",\"com.example.gone\",\"" + app.getPackageName() + "\"],"
                + "\"suspendNameWords\":[\"game\"],\"suspendKeep\":[\"com.example.keyboard\"],"
                + "\"suspendChosen\":[\"com.example.keyboard\"],\"helperOffApps\":[\"com.example.video\"]}"));
        DevicePolicyApplier applier = new DevicePolicyApplier(app);

        // Only the name match and the listed app are offered; the missing package, this app, the
        // kept keyboard and the video app are left out. List equality makes the order part of the
        // check.
        List<FirstLevelApp> blockable = applier.listBlockableApps(policy);
        assertEquals(Arrays.asList(new FirstLevelApp("com.example.gamehub", "Game hub", "name has \"game\"", true),
                new FirstLevelApp("com.example.games", "Games", "on the level's list", false)), blockable);

        // With helper_off set, applySuspensions also suspends the helper-off app, while
        // suspendKeep still spares the keyboard.
        prefs().edit().putBoolean("helper_off", true).commit();
        applier.applySuspensions(policy);
        assertTrue(dpm.isPackageSuspended(admin, "com.example.games"));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.gamehub"));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.video"));
        assertFalse(dpm.isPackageSuspended(admin, "com.example.keyboard"));
    }

    /** DevicePolicyManager's shadow keeps user restrictions in UserManager's. */
    private boolean restricted(String key) {
        return ((UserManager) app.getSystemService(Context.USER_SERVICE)).hasUserRestriction(key);
    }

    private SharedPreferences prefs() {
        return app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
    }

    /**
     * Installs a labelled package; with launcher true it also gets a MAIN/LAUNCHER activity so
     * launcher queries find it.
     */
    private void install(String pkg, String label, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (!launcher) return;
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
