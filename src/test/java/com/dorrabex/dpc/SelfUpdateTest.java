/*
 * Tests SelfUpdater.checkForUpdate against a local ManagementServer reached over https, with this
 * app as device owner and DISALLOW_INSTALL_APPS already in force. setUp registers the phone and
 * tells the package manager shadow what parsing the cached update file should report: this package
 * at version code 2. The first test follows the whole path: download, lifting the install block,
 * sending the result broadcast, and then a failed installer status that must restore the block and
 * delete the file. The second test checks that a digest mismatch, or a server on plain http, stops
 * the update before the block is touched. The AdminRestrictions shadow lets the admin's
 * restriction set reflect what UserManager holds.
 */
package com.dorrabex.dpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.UserManager;

import com.dorrabex.standin.ManagementServer;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;

import app.policy.AppPrefs;
import app.policy.ManagementApi;
import app.policy.Outcome;
import app.policy.SelfUpdater;

/** Self-update against the stand-in over https, and the installer's result in SelfUpdateReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelfUpdateTest.AdminRestrictions.class)
public class SelfUpdateTest {
    /**
     * This is the action of the broadcast that carries the installer's result. The first test
     * checks that one was sent, then sends its own with a failure status.
     */
    private static final String RESULT = "com.dorrabex.dpc.SELF_UPDATE_RESULT";
    private Application app;
    private SharedPreferences prefs;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private ManagementServer server;
    /**
     * The served bytes are arbitrary, because the archive info comes from the shadow and not from
     * parsing them. Only their length is compared after the download.
     */
    private final byte[] apk = "a newer build of this app".getBytes();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, FamilyDeviceAdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        // The block is set before any test runs, so the tests can see it lifted during the install
        // and put back after a failure.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS);
        // TestSetup.https() gives an https server, and tearDown undoes it with restoreHttps.
        server = TestSetup.https();
        // Registering first stores server_url, device_id and device_secret, which checkForUpdate
        // needs in order to ask the server.
        register(server);
        // What the archive parser would read from the downloaded file: this app, version code 2.
        PackageInfo incoming = new PackageInfo();
        incoming.packageName = app.getPackageName();
        incoming.versionName = "2.0";
        incoming.setLongVersionCode(2);
        // The archive info is keyed by the path update() returns. The download must land at
        // exactly that path for the version check to see version code 2.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(update().getPath(), incoming);
    }

    @After
    public void tearDown() {
        server.close();
        TestSetup.restoreHttps();
    }

    @Test
    public void newerBuildIsDownloadedCheckedAndCommittedAndAFailedInstallPutsTheBlockBack() throws Exception {
        server.setAppVersion(apk, 2);

        Outcome outcome = SelfUpdater.INSTANCE.checkForUpdate(app);

        // Passing outcome.message as the assertion text shows the updater's own reason if no
        // install was started.
        assertTrue(outcome.message, outcome.installing);
        assertEquals(1, server.requests(ManagementServer.APK_PATH).size());
        assertEquals(apk.length, update().length());
        // The lifted restrictions are stored so that they can be restored later. Here the set must
        // hold exactly the install block.
        assertEquals(Collections.singleton(UserManager.DISALLOW_INSTALL_APPS), prefs.getStringSet("self_update_lifted", null));
        assertFalse(blocked());
        // Robolectric records sent broadcasts, so this checks that a broadcast with the result
        // action was sent during the install.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> RESULT.equals(i.getAction())));

        // This imitates the installer reporting a conflict. setPackage keeps delivery within this
        // app.
        app.sendBroadcast(new Intent(RESULT).setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
        // Idling the main looper delivers the broadcast to its receiver before the assertions run.
        ShadowLooper.idleMainLooper();

        // The stored message is a fixed prefix followed by the installer's status message.
        assertEquals("The update was not installed: conflict", prefs.getString("self_update_message", null));
        assertTrue(blocked());
        // After the restore, the stored set is empty rather than removed, so getStringSet returns
        // a non-null empty set.
        assertTrue(prefs.getStringSet("self_update_lifted", null).isEmpty());
        assertFalse(update().exists());
    }

    @Test
    public void wrongSha256OrPlainHttpStopsTheUpdate() throws Exception {
        // The third argument is a declared digest that this test expects not to match the served
        // bytes. The failure must mention "fingerprint", and no file may be left in the cache.
        server.setAppVersion(apk, 2, "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
        IllegalStateException wrong = assertThrows(IllegalStateException.class, () -> SelfUpdater.INSTANCE.checkForUpdate(app));
        assertTrue(wrong.getMessage(), wrong.getMessage().contains("fingerprint"));
        assertFalse(update().exists());

        // Registering against a second, plain-http server repoints server_url at it.
        // try-with-resources closes that server when the block ends.
        try (ManagementServer plain = new ManagementServer()) {
            register(plain);
            plain.setAppVersion(apk, 2);
            IllegalStateException http = assertThrows(IllegalStateException.class, () -> SelfUpdater.INSTANCE.checkForUpdate(app));
            assertEquals("The update address is not this phone's server", http.getMessage());
            // The refusal happens before any download, so the server received no request for the
            // apk.
            assertTrue(plain.requests(ManagementServer.APK_PATH).isEmpty());
        }
        // Neither refusal lifted the block or sent a result broadcast.
        assertTrue(blocked());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> RESULT.equals(i.getAction())));
    }

    /**
     * Registers with token CODE through ManagementApi and stores the returned id and secret under
     * the given server's address, as the app would after enrolment.
     */
    private void register(ManagementServer to) throws Exception {
        to.addEnrolmentToken("CODE", "Sam");
        JSONObject reply = new ManagementApi(new AppPrefs(app)).register(to.baseUrl(), "CODE");
        prefs.edit().putString("server_url", to.baseUrl()).putString("device_id", reply.getString("deviceId"))
                .putString("device_secret", reply.getString("deviceSecret")).commit();
    }

    /** Robolectric leaves DevicePolicyManager.getUserRestrictions(admin) empty; on a phone it lists what the admin set. */
    @Implements(DevicePolicyManager.class)
    public static class AdminRestrictions extends ShadowDevicePolicyManager {
        @Implementation
        protected Bundle getUserRestrictions(ComponentName admin) {
            // The admin argument is ignored: every admin sees the user's whole restriction set,
            // including restrictions added and cleared through DevicePolicyManager.
            return RuntimeEnvironment.getApplication().getSystemService(UserManager.class).getUserRestrictions();
        }
    }

    private boolean blocked() {
        // Reads UserManager rather than DevicePolicyManager, so it reports whether the block is in
        // force for the user.
        return app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS);
    }

    private File update() {
        // This is the same path setUp registered archive info for, so it is both the download
        // target and the file checked for deletion.
        return new File(app.getCacheDir(), "dorrabex-update.apk");
    }
}
