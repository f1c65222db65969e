/*
 * The adult screen's protection actions, each from its control on the screen of a signed-in,
 * device-owner phone linked to the management server stand-in: the action runner (act) sends the
 * change, applies the returned policy through DevicePolicyManager and shows the notice.
 */
package com.dorrabex.dpc;

import static com.dorrabex.dpc.TestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.policy.AppPrefs;
import app.policy.ManagementApi;
import app.policy.Policy;

import com.dorrabex.standin.DnsServer;
import com.dorrabex.standin.ManagementServer;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import kotlin.Pair;
import tryout.policy.TryOutKt;

/**
 * Each test starts from a signed-in adult-edition phone that is device owner and has Chat
 * installed. It opens AdultActivity and works it only through visible button text and dialog
 * buttons or items. After every step it waits for the screen's busy flag to clear. It then checks
 * screen.notice, whose second value is false for the failures and warnings seen here, together
 * with DevicePolicyManager, the device-protected preferences and the account state the
 * ManagementServer keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class AdultActionsTest {
    private static final String EMAIL = "sam@example.org";
    /**
     * Installed and launchable in signIn, so every test has one app to block or allow.
     */
    private static final String CHAT = "com.example.chat";

    private Application app;
    private SharedPreferences prefs;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private ManagementServer server;
    private ManagementApi api;

    /**
     * Points the app at the test server before the first ManagementApi is built, then signs up,
     * confirms the sign-up on the server side and finishes it; a null result fails setup.
     */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", 0);
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = new ComponentName(app, FamilyDeviceAdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        server = new ManagementServer();
        // commit() so AppPrefs reads the server address and edition at once.
        prefs.edit().putString("server_url", server.baseUrl()).putString("edition", "adult").commit();
        api = new ManagementApi(new AppPrefs(app));
        api.signUp(EMAIL, "correct horse");
        server.confirmSignUp(EMAIL);
        assertNotNull(api.finishSignup(true));
        install(CHAT, "Chat", true);
    }

    @After
    public void stop() {
        // One test closes the server early to make requests fail; this closes it after every test.
        server.close();
    }

    @Test
    public void blockingAnInstalledAppSuspendsItAndSaysSo() throws Exception {
        AdultActivity screen = open();
        tap(screen, "Apps");
        tap(screen, "Block an app");
        pickItem(screen, "Chat");
        // The phone suspends the app, the notice says so, and the account on the server lists it
        // as blocked.
        assertTrue(dpm.isPackageSuspended(admin, CHAT));
        assertEquals(new Pair<>("Chat is blocked.", true), screen.notice);
        assertTrue(text(screen).contains("Chat is blocked."));
        assertTrue(server.adultState(EMAIL).getJSONArray("blockedApps").toString().contains(CHAT));
    }

    @Test
    public void blockingAnAppAndroidDidNotSuspendWarns() throws Exception {
        install("com.example.ghost", "Ghost", false); // listed by the launcher, not installed
        AdultActivity screen = open();
        tap(screen, "Apps");
        tap(screen, "Block an app");
        pickItem(screen, "Ghost");
        // A block the server took but Android could not apply gives a false notice that starts
        // with the warning, and verifyAfter stays null.
        assertEquals(Boolean.FALSE, screen.notice.getSecond());
        assertTrue(screen.notice.getFirst(), screen.notice.getFirst().startsWith(
                "Ghost is blocked on your account, but Android did not suspend it on this phone."));
        assertNull(screen.verifyAfter);
    }

    @Test
    public void blockingAKindOfAppKeepsTheTickedOnesUntilBlockedAgain() throws Exception {
        install("com.example.facebook", "Facebook", true);
        install("com.example.social", "Social", true);
        AdultActivity screen = open();
        tap(screen, "Apps");
        tap(screen, "Block a kind of app");
        pickItem(screen, "Social media");
        // Picking the kind opens a second dialog of matching apps; ticking the first one spares it
        // when the neutral button confirms.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Facebook", shadowOf(list).getItems()[0].toString());
        shadowOf(list).clickOnItem(0);
        press(screen, list, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(new Pair<>("Social media apps are blocked.", true), screen.notice);
        assertTrue(dpm.isPackageSuspended(admin, "com.example.social"));
        assertFalse(dpm.isPackageSuspended(admin, "com.example.facebook"));

        // The spared app is offered again and can still be blocked on its own.
        tap(screen, "Block one of them again");
        pickItem(screen, "Facebook");
        assertEquals(new Pair<>("Facebook is blocked again.", true), screen.notice);
        assertTrue(dpm.isPackageSuspended(admin, "com.example.facebook"));
    }

    @Test
    public void raisingALevelShowsWhatItBlocksThenAppliesIt() throws Exception {
        install("com.example.tiktok", "TikTok", true);
        // Level 1 on the server lists one installed app, so the preview has something to show.
        server.setLevelApps(1, List.of("com.example.tiktok"));
        AdultActivity screen = open();
        tap(screen, "Raise to level 1");
        // The first dialog confirms the raise; its positive button only fetches the preview, so
        // nothing is suspended and the server level stays 0.
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(preview).getMessage()),
                String.valueOf(shadowOf(preview).getMessage()).contains("TikTok (on the level's list)"));
        assertFalse(dpm.isPackageSuspended(admin, "com.example.tiktok"));
        assertEquals(0, server.adultState(EMAIL).getInt("level"));

        // Only the preview's positive button raises the level on the server and suspends the
        // listed app.
        press(screen, preview, DialogInterface.BUTTON_POSITIVE);
        assertEquals(new Pair<>("Level 1 is on.", true), screen.notice);
        assertEquals(1, server.adultState(EMAIL).getInt("level"));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.tiktok"));
        assertTrue(text(screen).contains("Level: 1"));
    }

    @Test
    public void aLevelPreviewThatFailsSaysWhyAndRaisesNothing() throws Exception {
        AdultActivity screen = open();
        tap(screen, "Raise to level 1");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Closing the server after the confirm dialog is shown makes the preview request fail.
        server.close();
        press(screen, confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(new Pair<>("The server could not be reached. Check the internet connection and try again.", false),
                screen.notice);
        // No preview dialog opened, so the confirm dialog is still the latest.
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(text(screen).contains("Level: 0"));
    }

    @Test
    public void aLevelTryOutPostsItsNotificationAndEndingItRestoresThePolicy() throws Exception {
        install("com.example.game", "Game", true);
        // The try-out suspends the listed app on the phone while the server's level stays 0.
        server.setLevelApps(2, List.of("com.example.game"));
        AdultActivity screen = open();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        tap(screen, "Try level 2 for a while");
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(new Pair<>("Trying level 2 (Locked settings).", true), screen.notice);
        assertEquals("level", prefs.getString("try_out_kind", null));
        assertNotNull(shadowOf(nm).getNotification(7702));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.game"));
        assertEquals(0, server.adultState(EMAIL).getInt("level"));
        screen = open(); // its check-in on opening keeps the try-out in force
        assertTrue(dpm.isPackageSuspended(admin, "com.example.game"));
        tap(screen, "Apps"); // another action keeps the tried level and adds its own change
        tap(screen, "Block an app");
        pickItem(screen, "Chat");
        assertTrue(dpm.isPackageSuspended(admin, CHAT));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.game"));
        tap(screen, "Home");

        tap(screen, "End the try-out");
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(new Pair<>("The try-out has ended.", true), screen.notice);
        assertNull(prefs.getString("try_out_kind", null));
        assertNull(shadowOf(nm).getNotification(7702));
        assertFalse(dpm.isPackageSuspended(admin, "com.example.game"));
        // Ending restores the stored policy to level 0; the server hears of it later, hence the
        // wait for the end request.
        assertEquals(0, TryOutKt.loadPolicy(new AppPrefs(app)).adultLevel);
        waitFor(() -> !server.requests("/rest/adult/try-out/end").isEmpty());
    }

    @Test
    public void theNightCutTryOutCutsTheInternetUntilItIsEnded() throws Exception {
        AdultActivity screen = open();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        tap(screen, "Internet");
        // Starting the night cut try-out sets the VPN mode to cut, and the report sent to the
        // server lists nightcut-tryout:on.
        tap(screen, "Try the night cut");
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(new Pair<>("The night cut try-out has started.", true), screen.notice);
        assertEquals("night", prefs.getString("try_out_kind", null));
        assertEquals("night", server.adultState(EMAIL).getJSONObject("tryOut").getString("kind"));
        assertNotNull(shadowOf(nm).getNotification(7702));
        assertEquals("cut", prefs.getString("vpn_mode", null));
        assertTrue(lastReportApplied().contains("nightcut-tryout:on"));

        // The same button now offers to end the try-out.
        tap(screen, "Try the night cut");
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // "End it"
        assertEquals(new Pair<>("The try-out has ended.", true), screen.notice);
        assertNull(prefs.getString("try_out_kind", null));
        assertNull(shadowOf(nm).getNotification(7702));
        waitFor(() -> !server.requests("/rest/adult/try-out/end").isEmpty());
        assertFalse(server.adultState(EMAIL).has("tryOut"));
        // The report sent after ending no longer lists the try-out.
        assertFalse(lastReportApplied().contains("nightcut-tryout:on"));
    }

    @Test
    public void aNightWindowFromTheTimePickersIsStoredWithItsAllowedApps() throws Exception {
        AdultActivity screen = open();
        tap(screen, "Internet");
        tap(screen, "Set a night cut");
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // start, preset 22:00
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // end, preset 06:00
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        // The title repeats the chosen times; item 0 is Chat, the only app installed in signIn.
        assertEquals("Apps allowed from 22:00 to 06:00", String.valueOf(shadowOf(apps).getTitle()));
        shadowOf(apps).clickOnItem(0);
        press(screen, apps, DialogInterface.BUTTON_POSITIVE);
        assertEquals(new Pair<>("The night cut is set from 22:00 to 06:00.", true), screen.notice);
        JSONObject night = server.adultState(EMAIL).getJSONObject("nightCut");
        assertEquals("22:00", night.getString("start"));
        assertEquals("06:00", night.getString("end"));
        assertTrue(night.getJSONArray("allowed").toString().contains(CHAT));
        // loadPolicy reads the policy stored on the phone, showing the server's reply was also
        // applied locally.
        Policy applied = TryOutKt.loadPolicy(new AppPrefs(app));
        assertEquals("22:00", applied.nightCut.start);
        assertEquals(List.of(CHAT), applied.nightCut.allowed);

        tap(screen, "Change the times"); // the allowed apps stay
        ((TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateTime(23, 30);
        // The start picker, moved to 23:30 just above, is confirmed first, then the end picker at
        // its 06:00.
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(new Pair<>("The night window is now 23:30 to 06:00.", true), screen.notice);
        assertEquals("23:30", TryOutKt.loadPolicy(new AppPrefs(app)).nightCut.start);
        assertEquals(List.of(CHAT), TryOutKt.loadPolicy(new AppPrefs(app)).nightCut.allowed);

        // One tap takes the app off both the server's list and the stored policy.
        tap(screen, "Remove Chat from the night list");
        assertEquals(new Pair<>("Chat is no longer allowed at night.", true), screen.notice);
        assertEquals(0, server.adultState(EMAIL).getJSONObject("nightCut").getJSONArray("allowed").length());
        assertTrue(TryOutKt.loadPolicy(new AppPrefs(app)).nightCut.allowed.isEmpty());
    }

    @Test
    public void anApprovedSiteIsSavedWithANoteWhenTheFamilyFilterBlocksIt() throws Exception {
        // The family filter gets one blocked domain, and the account is raised to level 1 through
        // the API before the screen opens.
        server.setFamilyFilter(null, List.of(), List.of("badsite.com"));
        api.raiseLevel(Map.of(), 1);
        AdultActivity screen = open();
        tap(screen, "Internet");
        tap(screen, "Add the site");
        // With the field empty the action stops on the phone: a false notice and no request.
        assertEquals(new Pair<>("Type the site's address first.", false), screen.notice);
        assertTrue(server.requests("/rest/adult/approved-sites").isEmpty());

        field(screen).setText("https://www.BadSite.com/");
        tap(screen, "Add the site");
        assertEquals(new Pair<>("www.badsite.com is on the approved list. Note: the family filter blocks "
                + "www.badsite.com, so it will not open even on the approved list.", true), screen.notice);
        assertEquals("[\"www.badsite.com\"]", server.adultState(EMAIL).getJSONArray("approvedSites").toString());
        // The saved site gets its own remove button on the screen.
        assertNotNull(find(screen.getWindow().getDecorView(), "Remove www.badsite.com"));
    }

    @Test
    public void faceBlurAndTheScreenFilterAreSwitchedOn() throws Exception {
        AdultActivity screen = open();
        tap(screen, "Internet");
        tap(screen, "Blur faces");
        pickItem(screen, "Men");
        // The choice reaches both the server and the phone's preferences.
        assertEquals(new Pair<>("Faces of men are blurred.", true), screen.notice);
        assertEquals("men", server.adultState(EMAIL).getString("faceBlurWho"));
        assertTrue(prefs.getBoolean("face_blur_on", false));
        assertEquals("men", prefs.getString("face_blur_who", null));

        tap(screen, "Switch the screen filter on");
        assertEquals(new Pair<>("The screen filter is on.", true), screen.notice);
        assertTrue(server.adultState(EMAIL).getBoolean("screenFilterOn"));
        assertTrue(prefs.getBoolean("screen_filter_on", false));
        // Once the filter is on, the switch-on button is gone.
        assertNull(find(screen.getWindow().getDecorView(), "Switch the screen filter on"));

        tap(screen, "Test the screen filter");
        // Robolectric records the started intent instead of launching the activity.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScreenFilterTestActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theUpdateWindowOpensAndClosesAndAWaitingChangeIsCancelled() throws Exception {
        // Raising to 2 and then lowering to 0 leaves one waiting change on the server, which the
        // screen shows with a cancel button.
        api.raiseLevel(Map.of(), 2);
        api.raiseLevel(Map.of(), 0); // a lowering waits
        AdultActivity screen = open();
        tap(screen, "Cancel this change");
        assertEquals(new Pair<>("The change is cancelled.", true), screen.notice);
        assertEquals(0, server.adultState(EMAIL).getJSONArray("pending").length());
        assertNull(find(screen.getWindow().getDecorView(), "Cancel this change"));

        tap(screen, "Apps");
        tap(screen, "Open the update window");
        // The window opens for 30 minutes, so the server's until time lies ahead and the stored
        // policy carries an update window. Closing sets until to 0 and removes the window.
        assertEquals(new Pair<>("The update window is open for 30 minutes.", true), screen.notice);
        assertTrue(server.adultState(EMAIL).getJSONObject("updateWindow").getLong("until") > System.currentTimeMillis());
        assertNotNull(TryOutKt.loadPolicy(new AppPrefs(app)).updateWindow);
        tap(screen, "Close the update window");
        assertEquals(new Pair<>("The update window is closed.", true), screen.notice);
        assertEquals(0, server.adultState(EMAIL).getJSONObject("updateWindow").getLong("until"));
        assertNull(TryOutKt.loadPolicy(new AppPrefs(app)).updateWindow);
    }

    @Test
    public void aRefusedActionShowsTheServersReasonAndA401UnlinksThePhone() throws Exception {
        api.raiseLevel(Map.of(), 2);
        api.raiseLevel(Map.of(), 0);
        AdultActivity screen = open();
        // The id of the waiting change, cancelled just below straight through the API so the
        // screen's own cancel finds nothing.
        long change = server.adultState(EMAIL).getJSONArray("pending").getJSONObject(0).getLong("id");
        api.postJson("/rest/adult/changes/" + change + "/cancel", new JSONObject(), true); // from elsewhere
        tap(screen, "Cancel this change");
        assertEquals(new Pair<>("There is no such change waiting.", false), screen.notice);
        // A refusal shows the server's reason as a false notice but, unlike a 401, leaves the
        // phone linked.
        assertFalse(prefs.getBoolean("orphaned", false));

        // With the device removed on the server, the next request gets a 401: the phone marks
        // itself orphaned and the block is not applied.
        server.removeDevice(prefs.getString("device_id", null));
        tap(screen, "Apps");
        tap(screen, "Block an app");
        pickItem(screen, "Chat");
        assertEquals(new Pair<>("This phone is no longer linked to your account. Sign in again.", false), screen.notice);
        assertTrue(prefs.getBoolean("orphaned", false));
        assertNull(screen.verifyAfter);
        assertFalse(dpm.isPackageSuspended(admin, CHAT));
    }

    @Test
    @Config(shadows = {VpnShadows.Vpn.class, VpnShadows.Builder.class})
    public void theProtectionSelfTestShowsItsLinesAndFailsPrivateDnsWhenOff() throws Exception {
        // Private DNS is switched off in global settings, and the VPN is in filter mode with a
        // local DNS server as upstream.
        Settings.Global.putString(app.getContentResolver(), "private_dns_mode", "off");
        prefs.edit().putString("vpn_mode", "filter").putString("vpn_upstream", "127.0.0.1").commit();
        try (DnsServer upstream = new DnsServer("127.0.0.1")) {
            // The local server answers the safe-search host names and one ordinary site with a
            // single address, and the test-category name with 0.0.0.0.
            for (String safe : new String[] {"forcesafesearch.google.com", "restrict.youtube.com", "strict.bing.com",
                    "safe.duckduckgo.com", "forcesafe.search.brave.com", "www.bbc.co.uk"}) upstream.answer(safe, "192.0.2.30");
            upstream.answer("nudity.testcategory.com", "0.0.0.0");
            // Robolectric creates and starts the VPN service; destroy() in finally stops it even
            // when an assertion fails.
            ServiceController<NightVpnService> vpn = Robolectric.buildService(NightVpnService.class).create().startCommand(0, 1);
            try {
                AdultActivity screen = open();
                tap(screen, "Check the protection");
                String shown = text(screen);
                assertTrue(shown, shown.contains("\u2717 FAILED: Private DNS is on Automatic"));
                assertTrue(shown, shown.contains("\u2713 Ordinary websites can be found (bbc.co.uk)"));
            } finally {
                vpn.destroy();
            }
        }
    }

    @Test
    public void cancellingADialogChangesNothing() throws Exception {
        AdultActivity screen = open();
        // Counts every request the server has seen, so any request from a cancelled dialog shows
        // as a difference.
        int before = server.requests().size();
        tap(screen, "Raise to level 1");
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        tap(screen, "Apps");
        tap(screen, "Block an app");
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        tap(screen, "Internet");
        tap(screen, "Set a night cut");
        press(screen, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before, server.requests().size());
        // Cancelling also leaves the screen idle and without a notice.
        assertFalse(screen.busy);
        assertNull(screen.notice);
        assertFalse(dpm.isPackageSuspended(admin, CHAT));
        assertEquals(0, server.adultState(EMAIL).getInt("level"));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Puts an app in the launcher; installed or only listed (Android cannot suspend it then). */
    private void install(String pkg, String label, boolean installed) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = ai;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = ai;
        launcher.nonLocalizedLabel = label;
        // The entry is registered for the launcher query itself, so an app that is not installed
        // is still listed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /** Starts the screen as Android would and lets its check-in on opening finish. */
    private AdultActivity open() {
        AdultActivity screen = Robolectric.buildActivity(AdultActivity.class).setup().get();
        // The check-in runs on a thread with a fixed name. Once no live thread has that name it
        // has finished, and last_sync shows it ran.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("dorrabex-adult-open")));
        assertTrue(prefs.getLong("last_sync", 0) > 0);
        return screen;
    }

    private String lastReportApplied() {
        // The applied list from the last report this phone's device id sent to the server, as JSON
        // text.
        return server.lastReport(prefs.getString("device_id", null)).optJSONArray("applied").toString();
    }

    private void tap(AdultActivity screen, String label) {
        // Matches the exact button text; on failure the message holds all the text on screen.
        Button button = find(screen.getWindow().getDecorView(), label);
        assertNotNull("no button " + label + " on\n" + text(screen), button);
        button.performClick();
        settle(screen);
    }

    private void pickItem(AdultActivity screen, String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Items are matched by exact text and the first match is clicked; if none matches, the
        // error lists every item.
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
                settle(screen);
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + List.of(items));
    }

    private void press(AdultActivity screen, AlertDialog dialog, int which) {
        // which is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        dialog.getButton(which).performClick();
        settle(screen);
    }

    /** Waits for a background action to post its result back. */
    private void settle(AdultActivity screen) {
        waitFor(() -> !screen.busy);
    }


    /**
     * Depth-first in child order; returns the first Button whose text equals label, or null.
     */
    private static Button find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static EditText field(AdultActivity screen) {
        // Goes two levels into the content view, the activity's root and then its first child, and
        // returns the first EditText among that child's direct children. A change in the screen's
        // nesting breaks it.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        root = (ViewGroup) root.getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof EditText) return (EditText) root.getChildAt(i);
        }
        throw new AssertionError("no text field");
    }

    /**
     * Text of every TextView on screen, one per line in tree order; Buttons are included because
     * Button extends TextView.
     */
    private static String text(AdultActivity screen) {
        StringBuilder out = new StringBuilder();
        collect(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
