/*
 * Runs a night try-out on the adult screen from start to finish. A device owner signs up against
 * ManagementServer, confirms the try-out, and the test follows it through the server request, the
 * ongoing notification, the minute tick that reposts the notification and applies the cut as an
 * always-on VPN, and the notification action that ends it. VpnShadows.Dpm records the always-on
 * VPN package, so the cut can be seen set and then cleared.
 */
package com.dorrabex.dpc;

import static com.dorrabex.dpc.TestSetup.waitFor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import app.policy.AppPrefs;
import app.policy.ManagementApi;
import app.policy.ScreenPrefsTask;
import com.dorrabex.standin.ManagementServer;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnShadows.Dpm.class})
public class TryOutTest {
    // JUnit builds one instance per test, so each test gets its own server and a fresh reference
    // to the preferences.
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", 0);
    final ManagementServer server;

    public TryOutTest() throws Exception {
        server = new ManagementServer();
    }

    // Closes this test's server after each test.
    @After public void stop() {
        server.close();
    }

    @Test public void nightTryOutCutsTheNetworkUntilItsNotificationEndsIt() throws Exception {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // The app is made device owner before the screen is built, so the VPN calls reach the
        // shadow.
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, FamilyDeviceAdminReceiver.class));
        VpnShadows.Dpm vpn = Shadow.extract(dpm);
        prefs.edit().putString("server_url", server.baseUrl()).putString("edition", "adult").commit();
        ManagementApi api = new ManagementApi(new AppPrefs(app));
        api.signUp("sam@example.org", "correct horse");
        // The server confirms the sign-up before finishSignup, which must then return a result.
        server.confirmSignUp("sam@example.org");
        assertNotNull(api.finishSignup(true));
        AdultActivity screen = Robolectric.buildActivity(AdultActivity.class).setup().get();
        // busy is the screen's in-progress flag; waitFor idles the looper until it clears.
        waitFor(() -> !screen.busy);

        tap(screen, "Internet");
        tap(screen, "Try the night cut");
        // The confirmation dialog's positive button starts the try-out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !screen.busy);
        assertEquals("night", prefs.getString("try_out_kind", null));
        assertEquals(1, server.requests("/rest/adult/try-out").size());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(nm).getNotification(7702);
        assertEquals("try_out", shown.getChannelId());
        // The notification must carry FLAG_ONGOING_EVENT.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Clears every notification, so the next check proves the tick reposted it rather than it
        // lasting from before.
        nm.cancelAll();
        new ScreenPrefsTask(null, app, 1).invoke(); // the minute tick
        assertNotNull("reposted on the tick", shadowOf(nm).getNotification(7702));
        // After the tick, the app's own package is the always-on VPN and the stored mode is "cut".
        assertEquals(app.getPackageName(), vpn.vpnPackage);
        assertEquals("cut", prefs.getString("vpn_mode", null));

        shadowOf(nm).getNotification(7702).actions[0].actionIntent.send(); // "Cancel try-out mode"
        // Ending goes through the server, so the wait is for the end request to arrive once.
        waitFor(() -> server.requests("/rest/adult/try-out/end").size() == 1);
        assertNull(prefs.getString("try_out_kind", null));
        assertNull(shadowOf(nm).getNotification(7702));
        assertNull("the stored policy has no cut", vpn.vpnPackage);
    }

    // Fails with the label when no button matches, then idles the looper so work posted by the
    // click runs.
    static void tap(AdultActivity screen, String label) {
        Button button = find(screen.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, button);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    static Button find(View view, String label) {
        // contentEquals compares the whole label with the button text, unlike a prefix match.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        // The ViewGroup check sits in the loop condition, so a plain View has no children to walk.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

}
