/*
 * Tests StatusActivity, the launcher screen, with this app as device owner, WorkManager prepared
 * by TestSetup, and an https ManagementServer that knows the token CODE1 for Sam. Tests that drive
 * useScanned build the activity with create() only, while tests of what the screen does on opening
 * use setup(). Registration and check-in results arrive asynchronously, so waitFor polls a
 * condition and idles the main looper in between. The helpers read visible TextViews breadth-first
 * from the decor view, pick out form fields in screen order (address first, code second), and find
 * buttons by exact label.
 */
package com.dorrabex.dpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.dorrabex.standin.ManagementServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.policy.AppPrefs;
import app.policy.ManagementApi;

/** The launcher screen: enrolment form, status lines, "Check in now", and its hand-off to the adult screen. */
@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, FamilyDeviceAdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        TestSetup.workManager(app);
        server = TestSetup.https();
        server.addEnrolmentToken("CODE1", "Sam");
    }

    @After
    public void tearDown() {
        server.close();
        TestSetup.restoreHttps();
        TestSetup.workManager(null);
    }

    @Test
    public void scannedCodeFillsTheFormAndRegisteringShowsThePhoneRegistered() throws Exception {
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).create().get();
        // This setup code wraps the address and token inside a "setup" object. Another test passes
        // the two keys at the top level, and both forms are expected to fill the form.
        activity.useScanned("{\"setup\":{\"u\":\"" + server.baseUrl() + "\",\"t\":\"CODE1\"}}");
        assertEquals(server.baseUrl(), fields(activity).get(0).getText().toString());
        assertEquals("CODE1", fields(activity).get(1).getText().toString());

        button(activity, "Register this device").performClick();
        waitFor(activity, () -> text(activity).contains("Registered with the parent app: yes"));

        assertEquals(server.deviceIds().get(0), prefs.getString("device_id", null));
        assertFalse(prefs.getString("device_secret", "").isEmpty());
        assertTrue(text(activity).contains("Device: Sam"));
        // Successful registration is expected to enqueue the unique periodic sync work. get()
        // blocks until WorkManager answers the query.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorrabex-sync").get().isEmpty());
    }

    @Test
    public void wrongTypedCodeShowsTheServersErrorAndStoresNothing() throws Exception {
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).create().get();
        activity.useScanned("{\"u\":\"" + server.baseUrl() + "\",\"t\":\"CODE1\"}");
        // The code field is overwritten after scanning, so registration sends WRONG with an
        // otherwise valid address.
        fields(activity).get(1).setText("WRONG");

        button(activity, "Register this device").performClick();
        waitFor(activity, () -> text(activity).contains("not known to the server"));

        assertTrue(text(activity).contains("This enrolment code is not known to the server."));
        assertNull(prefs.getString("device_id", null));
        assertNull(prefs.getString("device_secret", null));
    }

    @Test
    public void scannedCodeMustBeJsonWithAnHttpsAddress() {
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).create().get();
        // A bare token that is not JSON is rejected with a toast. An http address is rejected with
        // a different toast, and neither rejection stores the address or the pending token.
        activity.useScanned("CODE1");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("That code is not a setup code"));
        activity.useScanned("{\"u\":\"" + server.baseUrl().replace("https:", "http:") + "\",\"t\":\"CODE1\"}");
        assertEquals("That code points somewhere insecure and was ignored.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("server_url", null));
        assertNull(prefs.getString("pending_token", null));
    }

    @Test
    public void checkInNowBringsTheServersPolicyIntoForceAndShowsTheNewTime() throws Exception {
        // Closing the server at once leaves an address that nothing answers, so the check-in on
        // opening fails and sets last_error. Registration itself still used the live server.
        ManagementServer gone = new ManagementServer();
        gone.close();
        String id = registered(gone.baseUrl());
        // 3 × 3,600,000 ms = 10,800,000 ms, which is the 180 minutes the status line must show.
        prefs.edit().putLong("last_sync", System.currentTimeMillis() - 3 * 3_600_000L).commit();
        Activity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        waitFor(activity, () -> prefs.getString("last_error", null) != null);
        assertTrue(text(activity).contains("In control of this phone: yes"));
        assertTrue(text(activity).contains("Last checked: 180 minute(s) ago"));

        // The address is pointed back at the live server and given a camera policy, so the manual
        // check-in succeeds, disables the camera and resets the age to 0 minutes.
        prefs.edit().putString("server_url", server.baseUrl()).commit();
        server.setPolicy(id, new JSONObject().put("cameraDisabled", true));
        button(activity, "Check in now").performClick();
        waitFor(activity, () -> text(activity).contains("Up to date."));

        assertTrue(dpm.getCameraDisabled(admin));
        assertTrue(text(activity).contains("Last checked: 0 minute(s) ago"));
    }

    @Test
    public void phoneTheServerNoLongerKnowsIsMarkedOrphanedAndShownTheNotice() throws Exception {
        String id = registered(server.baseUrl());
        // The server no longer knows this id, so the check-in made on opening is rejected and the
        // phone is flagged orphaned.
        server.removeDevice(id);
        Activity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        waitFor(activity, () -> text(activity).contains("This device is no longer listed in the parent app"));
        assertTrue(prefs.getBoolean("orphaned", false));

        // Once orphaned, a fresh open must not hand off to another screen. The bare button() call
        // is itself a check, because it throws when the button is missing.
        Activity reopened = Robolectric.buildActivity(StatusActivity.class).setup().get();
        assertNull(shadowOf(reopened).getNextStartedActivity());
        assertTrue(text(reopened).contains("This device is no longer listed in the parent app"));
        button(reopened, "Scan the code");
    }

    @Test
    public void adultOrUnregisteredPhoneGoesToTheAdultScreenAPhoneWithASetupCodeStays() throws Exception {
        for (String state : new String[] {"unregistered", "adult", "setup code"}) {
            // Preferences are cleared on each pass so the three states do not leak into one
            // another.
            prefs.edit().clear().commit();
            // registered() runs and commits its own edit before this edit adds the adult edition
            // and the same device id.
            if (state.equals("adult")) prefs.edit().putString("edition", "adult").putString("device_id", registered(server.baseUrl())).commit();
            if (state.equals("setup code")) prefs.edit().putString("pending_token", "CODE1").commit();
            Activity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only a phone with a pending setup code stays on this screen with the code filled in.
            // The other two states start AdultActivity and finish.
            if (state.equals("setup code")) {
                assertNull(next);
                assertEquals("CODE1", fields(activity).get(1).getText().toString());
                continue;
            }
            assertEquals(AdultActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Always registers against the live server with token SETUP, but stores the url it is given,
     * so a test can store an address that nothing answers. The stage is set to "active".
     */
    private String registered(String url) throws Exception {
        server.addEnrolmentToken("SETUP", "Sam");
        JSONObject reply = new ManagementApi(new AppPrefs(app)).register(server.baseUrl(), "SETUP");
        prefs.edit().putString("server_url", url).putString("device_id", reply.getString("deviceId"))
                .putString("device_secret", reply.getString("deviceSecret")).putString("current_stage", "active").commit();
        return reply.getString("deviceId");
    }

    private static void waitFor(Activity activity, BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries 20 ms apart, about 10 seconds. The last idle and assert run even after a
        // timeout, and print the screen text when the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out on:\n" + text(activity), done.getAsBoolean());
    }

    private static List<TextView> views(Activity activity) {
        List<TextView> out = new ArrayList<>();
        List<View> todo = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            // Only the view's own visibility is tested, and children are queued regardless. A
            // visible TextView inside a hidden layout is still collected.
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add((TextView) v);
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        return out;
    }

    private static String text(Activity activity) {
        StringBuilder all = new StringBuilder();
        for (TextView v : views(activity)) all.append(v.getText()).append('\n');
        return all.toString();
    }

    private static List<EditText> fields(Activity activity) {
        List<EditText> out = new ArrayList<>();
        // The fields keep breadth-first screen order, which the tests rely on: index 0 is the
        // server address and index 1 is the code.
        for (TextView v : views(activity)) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    private static Button button(Activity activity, String label) {
        for (TextView v : views(activity)) if (v instanceof Button && v.getText().toString().equals(label)) return (Button) v;
        // Fails with the screen text rather than returning null, so a missing button explains
        // itself.
        throw new AssertionError("No button " + label + " in\n" + text(activity));
    }
}
