/*
 * Checks what the application's onCreate does at process start, with the app made device owner
 * under Robolectric. One test stores a set of lifted restrictions, runs onCreate twice, and
 * expects three results: the install block is back on, the stored set is emptied and exactly one
 * package receiver is registered. The other test stores an adult-edition registration and expects
 * the protection service to start and show itself in the foreground. Once the stored release flag
 * turns true, the same onCreate must stop that service instead.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.UserManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.policy.PackageAddedReceiver;
import app.policy.PackageReceiverRegistry;

/** The process start: DorraBexApp.onCreate's three steps, run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Application app;
    private SharedPreferences prefs;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Preferences live in device-protected storage under "dorrabex", the file onCreate reads,
        // so values committed here are what it sees.
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, FamilyDeviceAdminReceiver.class);
        // Making the admin component device owner is what lets the app set user restrictions such
        // as the install block.
        shadowOf(dpm).setDeviceOwner(admin);
        // The registry's static flag outlives a single test in the same JVM, so it is reset here.
        // Otherwise a registration from an earlier test could hide a missing one in this test.
        PackageReceiverRegistry.registered = false;
    }

    @Test
    public void startPutsBackLiftedInstallBlockAndRegistersReceiverOnce() {
        // commit, not apply, so the set is on disk before onCreate reads it.
        prefs.edit().putStringSet("self_update_lifted", Collections.singleton(UserManager.DISALLOW_INSTALL_APPS)).commit();

        // The second run checks that restoring restrictions and registering the receiver are
        // idempotent.
        app.onCreate();
        app.onCreate();

        assertTrue(((UserManager) app.getSystemService(Context.USER_SERVICE)).hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        assertTrue(prefs.getStringSet("self_update_lifted", null).isEmpty());
        // Counts only PackageAddedReceiver registrations whose filter covers both the added and
        // replaced actions. A count of one shows the second onCreate skipped registering.
        long receivers = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof PackageAddedReceiver
                        && w.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED)
                        && w.intentFilter.hasAction(Intent.ACTION_PACKAGE_REPLACED))
                .count();
        assertEquals(1, receivers);
    }

    @Test
    public void startRunsProtectionServiceInForegroundOnlyForProtectedAdultPhone() {
        // An id and secret mark the phone as registered, and released false with level 1 is the
        // protected state under test.
        prefs.edit().putString("edition", "adult").putString("device_id", "d1").putString("device_secret", "s1")
                .putBoolean("adult_released", false).putInt("adult_level", 1).commit();
        app.onCreate();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProtectionService.class.getName(), started.getComponent().getClassName());

        // Running the started intent through create and startCommand drives the service as Android
        // would. This lets its shadow report the foreground notification id and channel.
        ProtectionService service = org.robolectric.Robolectric.buildService(ProtectionService.class, started).create().startCommand(0, 1).get();
        assertEquals(4401, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("protection", shadowOf(service).getLastForegroundNotification().getChannelId());

        // With the release flag set, rerunning onCreate must stop the service rather than start
        // it.
        prefs.edit().putBoolean("adult_released", true).commit();
        app.onCreate();
        assertFalse(shadowOf(app).getNextStoppedService() == null);
    }
}
