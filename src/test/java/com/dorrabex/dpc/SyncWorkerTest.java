/*
 * Tests SyncWorker as WorkManager runs it, against a local ManagementServer on plain http, with
 * the phone registered in setUp and its id kept for per-device policy and removal. run() enqueues
 * a fresh one-time request and polls until the work has finished, or is queued again after at
 * least one attempt, which is how a retry shows up. Assertions then read the server's request log
 * for the status and app-version endpoints, DevicePolicyManager, UserManager and the shared
 * preferences the worker writes.
 */
package com.dorrabex.dpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.UserManager;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorrabex.standin.ManagementServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.policy.AppPrefs;
import app.policy.ManagementApi;

/** SyncWorker run by WorkManager against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {
    private Application app;
    private SharedPreferences prefs;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private ManagementServer server;
    /**
     * The device id returned by registration, used to set this phone's policy and to remove it
     * from the server.
     */
    private String id;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, FamilyDeviceAdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        TestSetup.workManager(app);
        server = new ManagementServer();
        server.addEnrolmentToken("CODE", "Sam");
        JSONObject reply = new ManagementApi(new AppPrefs(app)).register(server.baseUrl(), "CODE");
        id = reply.getString("deviceId");
        prefs.edit().putString("server_url", server.baseUrl()).putString("device_id", id)
                .putString("device_secret", reply.getString("deviceSecret")).commit();
    }

    @After
    public void tearDown() {
        server.close();
        TestSetup.workManager(null);
    }

    @Test
    public void runSendsTwoReportsAppliesThePolicyAndReportsTheLapsedRestriction() throws Exception {
        // Version 7 turns the camera off and lists the install restriction, which the phone does
        // not have yet.
        server.setPolicy(id, new JSONObject().put("version", 7).put("cameraDisabled", true)
                .put("userRestrictions", new JSONArray().put(UserManager.DISALLOW_INSTALL_APPS)));

        assertEquals(WorkInfo.State.SUCCEEDED, run().getState());

        List<ManagementServer.Request> reports = server.requests("/rest/device/status");
        assertEquals(2, reports.size());
        // One run sends two status reports. The first carries -1 because no policy has been
        // applied yet, and the second carries 7 after applying it.
        assertEquals(-1, reports.get(0).json().getInt("policyVersion"));
        JSONObject second = reports.get(1).json();
        assertEquals(7, second.getInt("policyVersion"));
        // The second report is expected to flag drift and name the install restriction, even
        // though that restriction is in force by the end of the run.
        assertTrue(second.getBoolean("driftDetected"));
        assertTrue(second.getString("driftedKeys").contains(UserManager.DISALLOW_INSTALL_APPS));
        assertTrue(dpm.getCameraDisabled(admin));
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        assertEquals(7, prefs.getInt("applied_version", 0));
        // last_sync must have been written within the last minute by this run.
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_sync", 0) < 60_000);
        // This phone is not the adult edition, so the run never asks the server for an app
        // version.
        assertTrue(server.requests("/rest/device/app-version").isEmpty());
    }

    @Test
    public void adultPhonesSyncOnWifiAsksForAnUpdateAtMostOnceInSixHours() throws Exception {
        prefs.edit().putString("edition", "adult").commit();
        // Wi-Fi is made the active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(WorkInfo.State.SUCCEEDED, run().getState());
        assertEquals(WorkInfo.State.SUCCEEDED, run().getState());
        assertEquals(1, server.requests("/rest/device/app-version").size());
        // Two runs give two status reports each, which makes four, but only one app-version
        // request, so the second run skipped the update check.
        assertEquals(4, server.requests("/rest/device/status").size());
    }

    @Test
    public void unauthorisedMarksThePhoneOrphanedWhileOtherFailuresRetry() throws Exception {
        server.removeDevice(id);
        // A rejected device still lets the work succeed rather than retry, and marks the phone
        // orphaned.
        assertEquals(WorkInfo.State.SUCCEEDED, run().getState());
        assertTrue(prefs.getBoolean("orphaned", false));

        // The flag is reset so that the next check can show a network failure does not set it.
        prefs.edit().putBoolean("orphaned", false).commit();
        server.close();
        WorkInfo info = run();
        // With the server closed, the work is back in ENQUEUED after one attempt, which is a retry
        // rather than a failure.
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertFalse(prefs.getBoolean("orphaned", false));
    }

    private WorkInfo run() throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class).build();
        WorkManager work = WorkManager.getInstance(app);
        // REPLACE cancels any earlier request under this name, so each call runs only its own new
        // request.
        work.enqueueUniqueWork("dorrabex-sync-now", ExistingWorkPolicy.REPLACE, request);
        WorkInfo info = work.getWorkInfoById(request.getId()).get();
        // The loop stops when the work has finished, or is ENQUEUED with an attempt already made,
        // meaning a retry is pending. After 500 tries 20 ms apart, the last state read is returned
        // as is.
        for (int i = 0; i < 500 && !info.getState().isFinished()
                && !(info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            info = work.getWorkInfoById(request.getId()).get();
        }
        return info;
    }
}
