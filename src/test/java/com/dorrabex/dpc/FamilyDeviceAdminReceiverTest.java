/*
 * Checks that when provisioning completes, FamilyDeviceAdminReceiver enrols the phone using the
 * server address and enrolment code saved in preferences. setUp makes the app device owner,
 * installs a WorkManager and adds token "F1" for "Fay" to a ManagementServer. It saves the address
 * with a trailing slash and the code with spaces around it. A refused code must leave an error
 * message and keep the code. A phone that already holds an id and secret must not enrol again.
 */
package com.dorrabex.dpc;

import static com.dorrabex.dpc.TestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.dorrabex.standin.ManagementServer;

/** Job 3: when setup has made the app device owner, it enrols with the address and code that provisioning saved. */
@RunWith(RobolectricTestRunner.class)
public class FamilyDeviceAdminReceiverTest {
    private Application app;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, FamilyDeviceAdminReceiver.class));
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, new Configuration.Builder().build()));
        server = new ManagementServer();
        server.addEnrolmentToken("F1", "Fay");
        // The first test expects the address back without the slash and enrolment to succeed
        // despite the spaces, so both values must be normalised before use.
        prefs().edit().putString("server_url", server.baseUrl() + "/").putString("pending_token", " F1 ").commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void provisioningCompleteRegistersWithTheSavedAddressAndCode() throws Exception {
        provisioned();
        // Enrolment finishes off the main thread; the test waits for applied_version to reach 1
        // before checking anything.
        waitFor(() -> prefs().getInt("applied_version", 0) == 1);

        // Exactly one device exists on the server, and it is the id saved on the phone.
        assertEquals(server.deviceIds(), Collections.singletonList(prefs().getString("device_id", null)));
        assertEquals(server.baseUrl(), prefs().getString("server_url", null));
        // The pending code is cleared after use. The child name and the "family" edition come back
        // from enrolling with F1.
        assertNull(prefs().getString("pending_token", null));
        assertEquals("Fay", prefs().getString("child_name", null));
        assertEquals("family", prefs().getString("edition", null));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorrabex-sync").get().size());
    }

    @Test
    public void refusedCodeIsShownAndARegisteredPhoneDoesNotEnrolAgain() throws Exception {
        prefs().edit().putString("pending_token", "WRONG").commit();
        provisioned();
        waitFor(() -> prefs().getString("last_error", null) != null);
        // The server's refusal is stored as this message in last_error. No id is saved and the
        // code is kept so it can be corrected.
        assertEquals("This enrolment code is not known to the server.", prefs().getString("last_error", null));
        assertNull(prefs().getString("device_id", null));
        assertEquals("WRONG", prefs().getString("pending_token", null));

        // With an id and secret stored, the phone counts as registered even though a valid code is
        // now pending.
        prefs().edit().putString("pending_token", "F1").putString("device_id", "d1").putString("device_secret", "s1").commit();
        provisioned();
        ShadowLooper.idleMainLooper();
        // The pause gives any background enrolment time to reach the server. The request count
        // staying at one, the refused attempt, shows none was sent.
        Thread.sleep(200);
        assertEquals(1, server.requests().size());
    }

    private void provisioned() {
        // The broadcast is aimed at the receiver component and requires the BIND_DEVICE_ADMIN
        // permission. Idling the main looper afterwards delivers it before the test goes on.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(new ComponentName(app, FamilyDeviceAdminReceiver.class)), "android.permission.BIND_DEVICE_ADMIN");
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences prefs() {
        return app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
    }

}
