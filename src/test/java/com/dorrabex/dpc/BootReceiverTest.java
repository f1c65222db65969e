/*
 * Checks what the phone does after a restart broadcast: a registered phone reports the restart,
 * fetches and applies the server's policy, and reports back. setUp makes the app device owner and
 * installs a WorkManager. It then enrols with a ManagementServer using token "B1", saves the
 * returned id and secret in the preferences the receiver reads, and stores a version-5 policy for
 * that device. The second test covers two cases. An unregistered phone must neither contact the
 * server nor schedule sync. A refused check-in leaves periodic sync scheduled but applies nothing.
 */
package com.dorrabex.dpc;

import static com.dorrabex.dpc.TestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.UserManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.policy.AppPrefs;
import app.policy.ManagementApi;
import com.dorrabex.standin.ManagementServer;

/** Job 5: after a restart the phone reports, applies the server's policy and reports back. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private ManagementServer server;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, FamilyDeviceAdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        // Installing a WorkManager delegate lets the receiver enqueue work and the test look it up
        // by unique name.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, new Configuration.Builder().build()));
        server = new ManagementServer();
        server.addEnrolmentToken("B1", "Bo");
        // Enrolling through ManagementApi yields an id and secret the server accepts on the later
        // status calls.
        JSONObject reply = new ManagementApi(new AppPrefs(app)).register(server.baseUrl(), "B1");
        deviceId = reply.getString("deviceId");
        prefs().edit().putString("server_url", server.baseUrl()).putString("device_id", deviceId)
                .putString("device_secret", reply.getString("deviceSecret")).commit();
        // Version 5 with the no_sms restriction and the camera disabled gives three separate
        // effects. The first test checks each of them on the device and in the report.
        server.setPolicy(deviceId, new JSONObject("{\"version\":5,\"userRestrictions\":[\"no_sms\"],\"cameraDisabled\":true}"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void bootReappliesTheServersPolicyAndReportsBack() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot work runs off the main thread, so the test polls until last_sync is set instead
        // of idling the looper once.
        waitFor(() -> prefs().getLong("last_sync", 0) > 0);

        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorrabex-sync").get().size());
        JSONObject first = server.requests("/rest/device/status").get(0).json();
        // ACTION_BOOT_COMPLETED reports "restarted_unlocked"; the locked-boot broadcast in the
        // next test reports "restarted".
        assertEquals("restarted_unlocked", first.getString("event"));
        assertTrue(first.getBoolean("isDeviceOwner"));
        assertEquals(5, new JSONObject(prefs().getString("last_policy_json", "{}")).getInt("version"));
        // The latest report must name policy version 5 and list "restriction:no_sms" among the
        // applied items.
        JSONObject report = server.lastReport(deviceId);
        assertEquals(5, report.getInt("policyVersion"));
        assertTrue(report.toString(), report.getJSONArray("applied").toString().contains("restriction:no_sms"));
        assertTrue(((UserManager) app.getSystemService(Context.USER_SERVICE)).hasUserRestriction("no_sms"));
        assertTrue(dpm.getCameraDisabled(admin));
    }

    @Test
    public void unregisteredPhoneDoesNothingAndARefusedCheckInIsLeftToTheScheduledSync() throws Exception {
        String secret = prefs().getString("device_secret", null);
        // Without the secret the phone counts as unregistered, so the broadcast below should do
        // nothing.
        prefs().edit().remove("device_secret").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A single idle is enough because no background work is expected to start.
        ShadowLooper.idleMainLooper();
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorrabex-sync").get().isEmpty());
        assertTrue(server.requests("/rest/device/status").isEmpty());

        prefs().edit().putString("device_secret", secret).commit();
        // With the device removed, the server refuses the check-in that follows.
        server.removeDevice(deviceId);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        waitFor(() -> server.requests("/rest/device/status").size() == 1);
        // The pause gives any work after the refused check-in time to run before the negative
        // checks below.
        Thread.sleep(200);
        assertEquals("restarted", server.requests("/rest/device/status").get(0).json().getString("event"));
        // Sync is still scheduled once so a later scheduled run can retry. last_sync stays 0 and
        // the camera stays enabled because no policy was applied.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorrabex-sync").get().size());
        assertEquals(0, prefs().getLong("last_sync", 0));
        assertFalse(dpm.getCameraDisabled(admin));
    }

    private SharedPreferences prefs() {
        return app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
    }

}
