/*
 * Runs the kiosk flow end to end under Robolectric. A device-owner phone with two launchable apps
 * enrols with the local ManagementServer, and the server is then given a kiosk policy. A sync
 * through DevicePolicyApplier must then start KioskActivity in a fresh task. kioskFromPolicy
 * performs that chain and returns the built activity, and the tests find views by their exact text
 * and click them. One test checks lock-task permission, the app list and the launch of a tapped
 * app; the other checks the check button's round trip to the server, both while it answers and
 * after it is closed.
 */
package com.dorrabex.dpc;

import static com.dorrabex.dpc.TestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrabex.standin.ManagementServer;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.policy.AppPrefs;
import app.policy.DevicePolicyApplier;

/** The kiosk launcher that a kiosk policy starts on a device-owner phone. */
@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {
    private Application app;
    private DevicePolicyManager dpm;
    private ManagementServer server;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        TestSetup.workManager(app);
        // Lock-task permission and policy applying need the app to be device owner; the shadow
        // grants that without any provisioning.
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, FamilyDeviceAdminReceiver.class));
        // Each package gets a launcher activity (see install), so the kiosk can list and start
        // both.
        install("org.example.paint", "Paint");
        install("org.example.books", "Books");
        server = new ManagementServer();
        server.addEnrolmentToken("K1", "Kim");
        // Enrolling with token K1 makes the server record exactly one device, so index 0 below is
        // this phone's id.
        new DevicePolicyApplier(app).register(server.baseUrl(), "K1");
        deviceId = server.deviceIds().get(0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void kioskPolicyStartsLauncherThatListsBothAppsAndLaunchesTheTappedOne() throws Exception {
        KioskActivity kiosk = kioskFromPolicy();
        // Applying the policy must permit its packages in lock task.
        assertTrue(dpm.isLockTaskPermitted("org.example.books"));
        assertNotNull(find(kiosk, "Paint"));

        ((View) find(kiosk, "Books").getParent()).performClick();
        Intent launched = shadowOf(kiosk).getNextStartedActivity();
        assertEquals("org.example.books", launched.getComponent().getPackageName());
    }

    @Test
    public void checkButtonReportsToServerAndShowsItsAnswer() throws Exception {
        KioskActivity kiosk = kioskFromPolicy();
        find(kiosk, "Check with the parent app").performClick();
        // The report goes out off the main thread, so the test polls until the answer text shows;
        // the report's event field names the kiosk check.
        waitFor(() -> find(kiosk, "Up to date.") != null);
        assertEquals("kiosk_check", server.lastReport(deviceId).optString("event"));
        // The app list is still shown after the answer appears.
        assertNotNull(find(kiosk, "Books"));

        // With the server closed the connection is refused, and the kiosk shows the exception's
        // simple class name in its message.
        server.close();
        find(kiosk, "Check with the parent app").performClick();
        waitFor(() -> find(kiosk, "Could not reach the parent app (ConnectException).") != null);
    }

    /** The server holds a kiosk policy for two apps; the phone's check-in applies it. */
    private KioskActivity kioskFromPolicy() throws Exception {
        server.setPolicy(deviceId, new JSONObject().put("id", "kiosk").put("stage", "active")
                .put("kioskEnabled", true).put("kioskPackages", new JSONArray().put("org.example.paint").put("org.example.books")));
        while (shadowOf(app).getNextStartedActivity() != null) continue; // what enrolment started
        // A sync pulls the kiosk policy from the server and applies it, and applying it starts the
        // kiosk.
        new DevicePolicyApplier(app).syncNow(new AppPrefs(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), started.getComponent().getClassName());
        // Exactly these two flags are expected: the kiosk starts in a new task that replaces any
        // task already there.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        // Building from the started intent gives the activity the same extras the applier sent;
        // setup runs create, start and resume.
        return Robolectric.buildActivity(KioskActivity.class, started).setup().get();
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Registers an activity that answers MAIN/LAUNCHER intents, which is what a launcher query
        // finds; without it the package is installed but not listed.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }


    private static TextView find(Activity activity, String text) {
        // Searches the whole decor view for a TextView whose text equals the string exactly;
        // contentEquals compares characters, so styled text also matches, and null comes back when
        // nothing does.
        return (TextView) find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static View find(View view, Predicate<View> wanted) {
        // Pre-order depth-first search: a view is tested before its children, and the first hit in
        // child order wins, so with duplicate texts the earliest in layout order is returned.
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), wanted);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
