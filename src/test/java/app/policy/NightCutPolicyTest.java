/*
 * Drives the night cut and filter VPN handling, both through NightCutPolicy.applyPolicy and
 * through ScreenPrefsTask, which works from the policy stored in the device-protected preferences.
 * The VpnShadows.Dpm shadow records what reaches DevicePolicyManager: the VPN package, lockdown,
 * allowlist, private DNS and a call count. Tests read that record instead of the platform. Windows
 * are built from the current UTC time, so each lies a known number of hours around now whenever
 * the test runs.
 */
package app.policy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.UserManager;
import com.dorrabex.dpc.FamilyDeviceAdminReceiver;
import com.dorrabex.dpc.VpnShadows;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnShadows.Dpm.class})
public class NightCutPolicyTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", 0);
    final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    final ComponentName admin = new ComponentName(app, FamilyDeviceAdminReceiver.class);
    // Set in owner() from the shadow of dpm, so it is the same object the policy code calls.
    VpnShadows.Dpm shadow;

    @Before public void owner() {
        shadowOf(dpm).setDeviceOwner(admin);
        shadow = Shadow.extract(dpm);
    }

    /** "HH:mm" in UTC, some hours from now. */
    static String at(int hours) {
        // LocalTime wraps at midnight, and toString leaves seconds out once they are zero: at
        // 23:40:15 UTC, at(1) gives "00:40".
        return LocalTime.now(ZoneOffset.UTC).plusHours(hours).withSecond(0).withNano(0).toString();
    }

    // The zone is UTC to match at(), so the two arguments are hours from now; night(-1, 1) holds
    // the present.
    static JSONObject night(int fromHours, int toHours, String... allowed) throws Exception {
        return new JSONObject().put("start", at(fromHours)).put("end", at(toHours)).put("timeZone", "UTC")
                .put("allowed", new JSONArray(Arrays.asList(allowed)));
    }

    @Test public void minuteTickCutsTheNightAndADueWeakerChangeEndsIt() throws Exception {
        // The window runs from an hour ago to an hour ahead, so the first run cuts. Only the
        // allowed app passes, and the night restriction, auto time and private DNS host are set.
        JSONObject strict = new JSONObject().put("id", "strict").put("nightCut", night(-1, 1, "com.example.homework"))
                .put("nightRestrictions", new JSONArray().put(UserManager.DISALLOW_SMS)).put("autoTimeRequired", true)
                .put("privateDnsHost", "family.dns.example").put("filterVpn", new JSONObject().put("lockdown", true));
        prefs.edit().putString("edition", "adult").putString("device_id", "d1").putString("device_secret", "s")
                .putString("last_policy_json", strict.toString()).commit();

        new ScreenPrefsTask(null, app, 1).invoke();
        assertEquals(app.getPackageName(), shadow.vpnPackage);
        assertTrue(shadow.lockdown);
        assertEquals(Collections.singleton("com.example.homework"), shadow.allowlist);
        assertEquals("cut", prefs.getString("vpn_mode", null));
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_SMS));
        assertTrue(dpm.getAutoTimeEnabled(admin));
        assertEquals("family.dns.example", shadow.privateDns);
        new ScreenPrefsTask(null, app, 1).invoke();
        assertEquals("an unchanged policy leaves the tunnel alone", 1, shadow.vpnCalls);

        String weaker = new JSONObject().put("id", "weaker").put("nightCut", night(2, 3)).toString();
        // A due time of 1 ms after the epoch is long past, so the next run adopts the weaker
        // policy. Its window starts two hours ahead, so the tunnel is dropped and the night
        // restriction lifted.
        prefs.edit().putString("pending_weaker_json", weaker).putLong("pending_weaker_due", 1).commit();
        new ScreenPrefsTask(null, app, 1).invoke();
        assertEquals(weaker, prefs.getString("last_policy_json", null));
        assertNull(shadow.vpnPackage);
        assertFalse(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_SMS));
    }

    @Test public void filterModeCarriesItsSettingsAndIsRebuiltWhenTheyChange() throws Exception {
        // Filter mode settings; applyPolicy copies upstream, blocked names and safe search into
        // the preferences.
        JSONObject filter = new JSONObject().put("lockdown", true).put("upstream", new JSONArray().put("192.0.2.53"))
                .put("blockedNames", new JSONArray().put("dns.example")).put("safeSearch", true);
        JSONObject json = new JSONObject().put("privateDnsHost", "family.dns.example").put("filterVpn", filter);
        assertEquals("filtervpn:on", NightCutPolicy.INSTANCE.applyPolicy(app, PolicyDecoder.decode(json)));
        assertEquals("filter", prefs.getString("vpn_mode", null));
        assertEquals("192.0.2.53", prefs.getString("vpn_upstream", null));
        assertEquals(Collections.singleton("dns.example"), prefs.getStringSet("vpn_names", null));
        assertTrue(shadow.lockdown);
        assertEquals("Private DNS is left to the VPN", "automatic", shadow.privateDns);

        // json still holds this same filter object, so decoding again sees safeSearch off. The
        // change costs two more VPN calls, three in all.
        filter.put("safeSearch", false);
        NightCutPolicy.INSTANCE.applyPolicy(app, PolicyDecoder.decode(json));
        assertEquals("switched off and on again", 3, shadow.vpnCalls);
        assertFalse(prefs.getBoolean("vpn_safesearch", true));
        assertEquals("nightcut:off", NightCutPolicy.INSTANCE.applyPolicy(app, PolicyDecoder.decode(new JSONObject())));
        assertNull(shadow.vpnPackage);
    }

    @Test public void updateWindowDuringTheNightKeepsStoresAndOnlyNightAllowedApps() throws Exception {
        // An hour ago to two hours ago runs through midnight and covers all but one hour; at 10:00
        // it runs from 09:00 to 08:00 the next day.
        JSONObject json = new JSONObject().put("nightCut", night(-1, -2, "com.example.a")) // wraps past midnight
                .put("updateWindow", new JSONObject().put("until", System.currentTimeMillis() + 3_600_000)
                        .put("stores", new JSONArray().put("com.example.store"))
                        .put("apps", new JSONArray().put("com.example.a").put("com.example.b")));
        assertEquals("updatewindow:on", NightCutPolicy.INSTANCE.applyPolicy(app, PolicyDecoder.decode(json)));
        // The allowlist keeps the stores plus only those update apps also allowed at night, so
        // com.example.b is dropped.
        assertEquals(new HashSet<>(Arrays.asList("com.example.store", "com.example.a")), shadow.allowlist);
    }

    @Test public void nightWindowRules() {
        assertTrue(NightCutPolicy.INSTANCE.isWithinWindow(new Window(at(-1), at(-2), "UTC", null)));
        assertFalse(NightCutPolicy.INSTANCE.isWithinWindow(new Window(at(1), at(2), "UTC", null)));
        // Whether London is on UTC or one hour ahead, three hours either side of now still holds
        // now.
        assertTrue("unknown zone falls back to London",
                NightCutPolicy.INSTANCE.isWithinWindow(new Window(at(-3), at(3), "Nowhere/Else", null)));
        assertFalse("an unreadable time never cuts", NightCutPolicy.INSTANCE.isWithinWindow(new Window("late", at(1), "UTC", null)));
    }
}
