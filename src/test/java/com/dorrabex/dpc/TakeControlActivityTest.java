/*
 * Drives TakeControlActivity from start to finish under Robolectric. Each test sets the code
 * StandInAdbd will accept, walks the screen to the pairing steps, types a code and waits while the
 * app's own threads pair and send commands. waitFor keeps those threads moving: it answers the
 * app's NSD discoveries and resolves with a pairing and a connect service on loopback, and it
 * idles the main looper so posted UI updates land. Results are read from StandInAdbd.commands, the
 * "dorrabex" device-protected preferences, notifications, the unique "dorrabex-sync-now" work, and
 * the shadow DevicePolicyManager, whose owner is set only through StandInAdbd's owner listener.
 */
package com.dorrabex.dpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.RemoteInput;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorrabex.standin.ManagementServer;

import io.github.muntashirakon.adb.StandInAdbd;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

import app.policy.DevicePolicyApplier;
import app.policy.FamilyAdbConnectionManager;
import app.policy.TakeControlOutcome;
import app.policy.ShieldHelpers;

/** Taking control over this phone's own wireless debugging (StandInAdbd stands in for adbd, NSD answered here). */
@RunWith(RobolectricTestRunner.class)
public class TakeControlActivityTest {
    /**
     * Service types announce() answers for; the app's discovery listeners are looked up by these
     * exact strings.
     */
    private static final String PAIRING = "_adb-tls-pairing._tcp";
    private static final String CONNECT = "_adb-tls-connect._tcp";
    /**
     * The only command a successful take-over is expected to send; tests compare
     * StandInAdbd.commands against it.
     */
    private static final String DPM = "dpm set-device-owner com.dorrabex.dpc/.FamilyDeviceAdminReceiver";

    private Application app;
    private SharedPreferences prefs;
    private ShadowNsdManager nsd;
    /**
     * Name announced for the pairing service; the scan test changes it to the name the server
     * offers, so the app finds the service it was told to look for.
     */
    private String pairingName = "adb-pairing";
    /**
     * Listeners already answered; announce() runs on every round of waitFor, so without this set a
     * listener would get onServiceFound or onServiceResolved again on each round.
     */
    private final Set<Object> answered = new HashSet<>();
    private ManagementServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same store name and device-protected context the app reads, so values written here
        // are what the activity sees.
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
        nsd = Shadow.extract(app.getSystemService(Context.NSD_SERVICE));
        // Gives this test's Application its own WorkManager, which syncNowIds then queries.
        TestSetup.workManager(app);
        // Drops the app's cached connection manager so no pairing state carries over from an
        // earlier test.
        FamilyAdbConnectionManager.instance = null;
        StandInAdbd.reset();
        // announce() resolves the pairing and connect services to these ports on loopback.
        StandInAdbd.pairingPort = 37101;
        StandInAdbd.connectPort = 37102;
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // StandInAdbd passes the owner as a flattened component name; it is turned back into a
        // ComponentName and set on the shadow, which is what isDeviceOwnerApp checks later.
        StandInAdbd.ownerListener = owner -> shadowOf(dpm).setDeviceOwner(ComponentName.unflattenFromString(owner));
    }

    @After
    public void tearDown() {
        // Only the scan test starts a server, so the other tests have none to close.
        if (server != null) server.close();
    }

    @Test
    public void statusScreenGiveControlButtonOpensTakeControl() {
        // A registered device in the family edition, stored before the status screen is built so
        // the screen shows the give-control button.
        prefs.edit().putString("device_id", "d1").putString("device_secret", "s1").putString("edition", "family").commit();
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // The button is found by its first word, and the end of its label is checked separately,
        // so the text between may vary.
        Button give = button(status, "Give ");
        assertTrue(give.getText().toString().endsWith(" control"));
        give.performClick();
        Intent next = shadowOf(status).getNextStartedActivity();
        assertEquals(TakeControlActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sixDigitCodePairsRunsCommandShowsSuccessAndQueuesSync() throws Exception {
        StandInAdbd.pairingCode = "123456";
        TakeControlActivity activity = pairingSteps();
        // Ids already queued under the sync name, so that later only the work added by this
        // take-over is counted.
        Set<java.util.UUID> before = syncNowIds();
        // The typed code contains a space, yet it must pair against "123456", so the app has to
        // ignore the space.
        TextView status = takeControl(activity, "123 456");
        // working is the activity's flag for a running attempt; until it clears, waitFor keeps
        // answering NSD.
        waitFor(() -> !activity.working);

        assertEquals(Collections.singletonList(DPM), StandInAdbd.commands);
        assertTrue(status.getText().toString().startsWith("This phone is now under"));
        assertEquals(TakeControlActivity.OK, status.getCurrentTextColor());
        assertTrue(prefs.getBoolean("adb_paired", false));
        assertNotNull(button(activity, "Done"));
        Set<java.util.UUID> after = syncNowIds();
        // Removing the earlier ids leaves only new ones; exactly one must be new.
        after.removeAll(before);
        assertEquals(1, after.size());
        assertTrue(app.getSystemService(DevicePolicyManager.class).isDeviceOwnerApp(app.getPackageName()));
        button(activity, "Back to ").performClick();
        assertEquals(StatusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A freshly opened screen, now that the owner is set, must show the controlled message
        // rather than the steps.
        assertNotNull(text(Robolectric.buildActivity(TakeControlActivity.class).setup().get(), "This phone is under the app's control."));

        // A second attempt, over the pairing kept: the phone's dpm refuses, an owner is already set.
        FutureTask<TakeControlOutcome> again = new FutureTask<>(() -> ShieldHelpers.INSTANCE.getConnectionManager(app).connectWithCode(""));
        // connectWithCode runs on its own thread so that the test thread can keep answering the
        // NSD lookups in waitFor; the empty code relies on the pairing that was kept.
        new Thread(again).start();
        waitFor(again::isDone);
        assertFalse(again.get().ok);
        assertTrue(again.get().message.startsWith("Something already controls this phone."));
    }

    @Test
    public void badCodesAreRefusedAndNothingRuns() throws Exception {
        StandInAdbd.pairingCode = "123456";
        TakeControlActivity activity = pairingSteps();

        // Five digits are refused before any attempt; the check below shows the phone's code was
        // left as it was.
        TextView status = takeControl(activity, "12345");
        waitFor(() -> !activity.working);
        assertTrue(status.getText().toString().startsWith("The pairing code is six digits."));
        assertEquals(TakeControlActivity.STOP, status.getCurrentTextColor());
        // After a refusal the button under the field reads exactly "Try again".
        assertEquals("Try again", button(activity, "Try again").getText().toString());
        assertEquals("123456", StandInAdbd.pairingCode);

        // A wrong six-digit code spends the phone's code; no other address is tried, nothing runs.
        takeControl(activity, "999999");
        waitFor(() -> !activity.working);
        assertTrue(status.getText().toString().startsWith("The six-digit code was not accepted."));
        assertTrue(StandInAdbd.commands.isEmpty());
        // A rejected code leaves the paired flag unset.
        assertFalse(prefs.getBoolean("adb_paired", false));
    }

    @Test
    public void pairingForgottenByThePhoneShowsPairingStepsAgain() throws Exception {
        // The app believes it is paired, but StandInAdbd has no pairing from this test, so the
        // connection fails and the app must clear the flag.
        prefs.edit().putBoolean("adb_paired", true).commit();
        TakeControlActivity activity = Robolectric.buildActivity(TakeControlActivity.class).setup().get();
        // An empty code, since the app thinks it is already paired.
        takeControl(activity, "");
        waitFor(() -> !activity.working);

        assertFalse(prefs.getBoolean("adb_paired", true));
        // The same message must be both stored and shown on screen.
        String message = prefs.getString("take_control_message", "");
        assertTrue(message.endsWith("the pairing steps are now shown on this screen."));
        assertNotNull(text(activity, message));
        assertNotNull(text(activity, "1. Connect this phone to Wi-Fi."));
        assertTrue(StandInAdbd.commands.isEmpty());
    }

    @Test
    public void scanPathPairsWithServersNameAndPasswordAndReportsDone() throws Exception {
        server = new ManagementServer();
        server.addEnrolmentToken("CODE1", "Sam");
        // Registering with the enrolment token fills device_id in prefs; the server keys its
        // pairing offer to that id, and StandInAdbd and announce() are set to the offered name and
        // secret.
        new DevicePolicyApplier(app).register(server.baseUrl(), "CODE1");
        String deviceId = prefs.getString("device_id", null);
        server.showPairing(deviceId, "adb-scan-7", "qr-secret");
        pairingName = "adb-scan-7";
        StandInAdbd.pairingCode = "qr-secret";
        TakeControlActivity activity = pairingSteps();

        Button scan = button(activity, "Pair by scanning");
        scan.performClick();
        waitFor(() -> !activity.working);

        // Tapping scan fetches the offer, pairs, connects and runs dpm; the button's label then
        // becomes "Done".
        assertEquals("Done", scan.getText().toString());
        assertEquals(Collections.singletonList(DPM), StandInAdbd.commands);
        // Completion is reported to the server once, and the offer is asked for once.
        assertEquals(1, server.requests("/rest/device/pairing/done").size());
        assertTrue(prefs.getBoolean("take_control_ok", false));
        assertEquals(1, server.requests("/rest/device/pairing").size());
    }

    @Test
    public void codeTypedIntoNotificationPairsAndPostsOneMoreStep() throws Exception {
        StandInAdbd.pairingCode = "654321";
        // Opening Wireless debugging posts notification 4711, which asks for the code.
        button(pairingSteps(), "Open Wireless debugging").performClick();
        Notification ask = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711);
        Intent reply = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence("pairing_code", "654321");
        // Builds the reply the system would send when a code is typed into the notification: the
        // text under the remote-input key "pairing_code".
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("pairing_code").build()}, reply, typed);
        // Fires the first action's PendingIntent with that reply, as a notification reply does.
        ask.actions[0].actionIntent.send(app, 0, reply);

        // The same id is updated in place once pairing succeeds, so the wait polls its title.
        waitFor(() -> "Paired — one more step".equals(
                shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711)
                        .extras.getString(Notification.EXTRA_TITLE)));
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711);
        assertEquals("dorrabex-pairing", done.getChannelId());
        assertTrue(prefs.getBoolean("adb_paired", false));
        // Opens the activity with the updated notification's content intent, as a tap on it would.
        TakeControlActivity opened = Robolectric.buildActivity(TakeControlActivity.class,
                shadowOf(done.contentIntent).getSavedIntent()).setup().get();
        assertEquals(TakeControlActivity.OK, text(opened, "Paired. Tap Take control now").getCurrentTextColor());
        // Pairing alone sends no commands.
        assertTrue(StandInAdbd.commands.isEmpty());
    }

    @Test
    public void accountsOnThePhoneAreNamedByTheirApp() throws Exception {
        StandInAdbd.pairingCode = "111222";
        // StandInAdbd reports this account with its type; the authenticator and the installed
        // package map that type to the app label the message must name.
        StandInAdbd.accounts.put("kid@example.org", "org.example.mail");
        shadowOf(AccountManager.get(app)).addAuthenticator(
                new AuthenticatorDescription("org.example.mail", "org.example.mailapp", 0, 0, 0, 0));
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mailapp";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Example Mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        TakeControlActivity activity = pairingSteps();

        TextView status = takeControl(activity, "111222");
        waitFor(() -> !activity.working);

        assertTrue(status.getText().toString().startsWith(
                "Accounts still on this phone, by the app they belong to: Example Mail."));
        assertEquals(TakeControlActivity.STOP, status.getCurrentTextColor());
        // dpm ran first and then "dumpsys account", in that order, and the app did not become
        // device owner.
        assertEquals(java.util.Arrays.asList(DPM, "dumpsys account"), StandInAdbd.commands);
        assertFalse(app.getSystemService(DevicePolicyManager.class).isDeviceOwnerApp(app.getPackageName()));
    }

    private Set<java.util.UUID> syncNowIds() throws Exception {
        Set<java.util.UUID> ids = new HashSet<>();
        // All work under the unique name, whatever its state; get() blocks until WorkManager
        // answers.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorrabex-sync-now").get()) ids.add(info.getId());
        return ids;
    }

    /** Opens the screen and steps past the warning to the pairing steps. */
    private static TakeControlActivity pairingSteps() {
        TakeControlActivity activity = Robolectric.buildActivity(TakeControlActivity.class).setup().get();
        button(activity, "Do it on this phone").performClick();
        button(activity, "Done that, go on").performClick();
        return activity;
    }

    /** Types the code, taps the button under it (Take control now), and gives back the status line. */
    private static TextView takeControl(TakeControlActivity activity, String code) {
        // Takes the first EditText in a depth-first walk, so the screen must show only one code
        // field.
        EditText field = (EditText) find(activity.getWindow().getDecorView(), v -> v instanceof EditText);
        field.setText(code);
        ViewGroup parent = (ViewGroup) field.getParent();
        // Relies on the layout: the button comes directly after the field in the same parent, and
        // the status line comes right after the button.
        parent.getChildAt(parent.indexOfChild(field) + 1).performClick();
        return (TextView) parent.getChildAt(parent.indexOfChild(field) + 2);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // 60 s cap; once it passes, the assertion fails the test with "timed out".
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Both services are announced every round, because the app may start a new discovery
            // or resolve at any time; answered limits each listener to one answer.
            announce(PAIRING, pairingName, StandInAdbd.pairingPort);
            announce(CONNECT, "adb-connect", StandInAdbd.connectPort);
            // Runs what the app's threads posted to the main thread, so view updates and callbacks
            // land before done is checked again.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle, so anything posted just as done turned true is applied too.
        ShadowLooper.idleMainLooper();
    }

    /** Plays the phone's mDNS: announces the service to each discovery and resolves it to this phone. */
    private void announce(String type, String name, int port) {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(type);
        try {
            List<NsdManager.DiscoveryListener> discoveries = nsd.getDiscoveryListeners(type);
            // The shadow gives null when no listener exists for the type, so an empty list is
            // walked instead.
            for (NsdManager.DiscoveryListener l : discoveries == null ? new ArrayList<NsdManager.DiscoveryListener>() : discoveries) {
                if (answered.add(l)) l.onServiceFound(found);
            }
            // Resolve listeners are looked up by the found service info, so it needs the same name
            // and type.
            List<NsdManager.ResolveListener> resolves = nsd.getResolveListeners(found);
            for (NsdManager.ResolveListener l : resolves == null ? new ArrayList<NsdManager.ResolveListener>() : resolves) {
                // add returns false for a listener already answered, which is then skipped.
                if (!answered.add(l)) continue;
                NsdServiceInfo at = new NsdServiceInfo();
                at.setServiceName(name);
                at.setServiceType(type);
                // Loopback, so the app connects back into this JVM at the given port.
                at.setHost(InetAddress.getLoopbackAddress());
                at.setPort(port);
                l.onServiceResolved(at);
            }
        } catch (RuntimeException raceWithWorker) {
            // the shadow's maps are changed by the worker thread; try again on the next round
        }
    }

    /**
     * First Button, in a depth-first walk, whose text starts with prefix, or null; callers that
     * click it at once fail if there is none.
     */
    private static Button button(android.app.Activity activity, String prefix) {
        return (Button) find(activity.getWindow().getDecorView(),
                v -> v instanceof Button && ((Button) v).getText().toString().startsWith(prefix));
    }

    private static TextView text(android.app.Activity activity, String prefix) {
        return (TextView) find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
    }

    /**
     * Depth-first, with the parent tested before its children; the first match wins, and null
     * comes back when nothing matches.
     */
    private static View find(View view, java.util.function.Predicate<View> wanted) {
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
