/*
 * The adult screen as a person uses it: opening it from the launcher, its tabs and check-ins, and
 * the account (create, confirm, finish, sign in with the code step, authenticator, key holder),
 * with the management server stand-in answering.
 */
package com.dorrabex.dpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.policy.AppPrefs;
import app.policy.ManagementApi;

import com.dorrabex.standin.ManagementServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs each test under Robolectric against a fresh ManagementServer on a local address. The tests
 * drive the screens through their visible buttons, fields and dialogs, and read results from the
 * shared preferences and the server's recorded requests.
 */
@RunWith(RobolectricTestRunner.class)
public class AdultActivityTest {
    /**
     * Used both for accounts made directly through ManagementApi and for what the tests type, so a
     * typed sign-in matches the account that linkAccount created.
     */
    private static final String EMAIL = "ada@example.org";
    private static final String PASSWORD = "correct horse";

    private Application app;
    /**
     * The device-protected "dorrabex" file, opened with mode 0 (private). The assertions read the
     * screen's results from here, such as device_id, orphaned and last_error.
     */
    private SharedPreferences prefs;
    /**
     * One test replaces this with TestSetup.https(), so tearDown closes whichever server is
     * current.
     */
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", 0);
        server = new ManagementServer();
        // commit writes synchronously, so server_url is stored before any activity or
        // ManagementApi built in the test reads it.
        prefs.edit().putString("server_url", server.baseUrl()).commit();
    }

    @After
    public void tearDown() {
        server.close();
        // Called after every test, including those that never called TestSetup.https().
        TestSetup.restoreHttps();
    }

    // ---- opening, tabs, check-ins ------------------------------------------------------------

    @Test
    public void launcherOnAFreshInstallOpensTheAdultScreenOnItsAccountTab() {
        // A launcher intent aimed at StatusActivity, with only server_url stored. StatusActivity
        // is expected to start AdultActivity rather than show a screen of its own.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, StatusActivity.class));
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, launch).setup().get();
        Intent next = Shadows.shadowOf(status).getNextStartedActivity();
        assertEquals(AdultActivity.class.getName(), next.getComponent().getClassName());
        AdultActivity a = Robolectric.buildActivity(AdultActivity.class, next).setup().get();
        // The current tab is the one whose button is disabled, so an enabled Home, Apps and
        // Internet with a disabled Account means the screen opened on Account.
        for (String tab : new String[] {"Home", "Apps", "Internet"}) assertTrue(button(a, tab).isEnabled());
        assertFalse(button(a, "Account").isEnabled());
        assertNotNull(field(a, "E-mail"));
        assertNotNull(button(a, "Create an account"));
        // On an unlinked phone, Home explains that there is no link and offers a button back to
        // the account form, checked by the Password field that follows.
        click(a, "Home");
        assertTrue(shows(a, "This phone is not linked to an account yet."));
        click(a, "Sign in or create an account");
        assertNotNull(field(a, "Password"));
    }

    @Test
    public void eachTabShowsItsSection() throws Exception {
        linkAccount();
        AdultActivity a = open();
        // Once the phone is linked, the screen opens on Home instead of Account.
        assertFalse(button(a, "Home").isEnabled());
        assertTrue(shows(a, "Linked to your account: yes") && shows(a, "Level 0"));
        click(a, "Apps");
        assertTrue(shows(a, "Blocked apps") && shows(a, "Update window"));
        // Check now belongs to the Home tab. Find skips hidden views, so it is absent once Apps is
        // chosen.
        assertNull(button(a, "Check now"));
        click(a, "Internet");
        assertTrue(shows(a, "Night internet cut") && shows(a, "Approved sites"));
        click(a, "Account");
        assertTrue(shows(a, "Key holder") && shows(a, "Two-step sign-in"));
    }

    @Test
    public void openingChecksInQuietly() throws Exception {
        linkAccount();
        AdultActivity a = open();
        List<ManagementServer.Request> status = server.requests("/rest/device/status");
        // The newest status request is the one sent when the screen opened. A null notice means
        // the check-in showed no message.
        assertEquals("opened", status.get(status.size() - 1).json().getString("event"));
        assertNull(a.notice);
        assertTrue(prefs.getLong("last_sync", 0) > 0);
    }

    @Test
    public void openingCheckInFailuresAreKept() throws Exception {
        String id = linkAccount();
        // The server forgets the device before the screen opens, so the opening check-in is the
        // one that finds the phone orphaned. The sign-in form is still offered.
        server.removeDevice(id);
        AdultActivity a = open();
        assertTrue(prefs.getBoolean("orphaned", false));
        assertTrue(shows(a, "This phone is no longer linked to your account. Its settings stay in force"));
        assertNotNull(field(a, "E-mail"));

        // orphaned is cleared so the next opening tries to reach the server again. deadServer
        // gives a port with nothing listening, so the failure is a ConnectException.
        prefs.edit().putBoolean("orphaned", false).putString("server_url", deadServer()).commit();
        a = open();
        assertEquals("Last check-in failed: ConnectException", prefs.getString("last_error", null));
        assertTrue(shows(a, "Last check-in failed: ConnectException"));
    }

    @Test
    public void refreshEvery30SecondsRedrawsOnlyWhenTheShapeChanged() throws Exception {
        linkAccount();
        AdultActivity a = open();
        Button check = button(a, "Check now");
        // Advances the main looper's clock by one refresh period. Nothing changed, so the same
        // Check now button must still be attached.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotNull(check.getParent());
        // A new last_error changes what the screen shows. The next tick redraws, which detaches
        // the old button, so its parent becomes null.
        prefs.edit().putString("last_error", "Something to see").commit();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(check.getParent());
        assertTrue(shows(a, "Something to see"));
    }

    @Test
    public void checkNowNamesWhatIsNotInForce() throws Exception {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // Makes the app the device owner under FamilyDeviceAdminReceiver before linking, and this
        // test's outcome is built on that.
        Shadows.shadowOf(dpm).setDeviceOwner(new ComponentName(app, FamilyDeviceAdminReceiver.class));
        linkAccount();
        AdultActivity a = open();
        click(a, "Check now");
        settle();
        assertEquals("Checked in. Everything is up to date.", a.notice.getFirst());
        ManagementApi api = new ManagementApi(new AppPrefs(app));
        // Raises the level and opens an update window through the app's own client, so the server
        // holds a changed policy that the next Check now picks up.
        api.raiseLevel(Map.of(), 2);
        api.postJson("/rest/adult/update-window", new JSONObject(), true);
        click(a, "Check now");
        settle();
        // The notice is a pair of its text and a flag. Here the flag is false because something is
        // not in force.
        assertFalse(a.notice.getSecond());
        assertTrue(a.notice.getFirst(), a.notice.getFirst().startsWith("Checked in. Not in force on this phone: ")
                && a.notice.getFirst().contains("no_install_unknown_sources (lifted for the update window)"));
        assertTrue(shows(a, "no_install_unknown_sources (lifted for the update window)"));
        // The server recorded the by-hand check-in under the device id the phone stored.
        assertEquals("checked_by_hand", server.lastReport(prefs.getString("device_id", null)).getString("event"));
    }

    @Test
    public void checkNowAfterTheServerForgotThePhoneMarksItOrphaned() throws Exception {
        String id = linkAccount();
        AdultActivity a = open();
        // The device is removed after the screen has opened, so only the Check now request finds
        // it gone.
        server.removeDevice(id);
        click(a, "Check now");
        settle();
        assertTrue(prefs.getBoolean("orphaned", false));
        assertTrue(shows(a, "This phone is no longer linked to your account. Sign in again."));
    }

    @Test
    public void updateCheckByHandShowsItsOutcome() throws Exception {
        linkAccount();
        AdultActivity a = open();
        click(a, "Check for an app update");
        settle();
        // With no version published, the outcome is shown in the OK colour. noticeView finds the
        // view whose text equals the notice exactly.
        assertTrue(a.notice.getFirst(), a.notice.getFirst().contains("is published on the server yet"));
        assertEquals(AdultActivity.OK, noticeView(a).getCurrentTextColor());

        // A published version of 99 with a three-byte body leads the screen to report that the
        // update address is not this phone's server, in the STOP colour.
        server.setAppVersion(new byte[] {1, 2, 3}, 99);
        click(a, "Check for an app update");
        settle();
        assertEquals("The update address is not this phone's server", a.notice.getFirst());
        assertEquals(AdultActivity.STOP, noticeView(a).getCurrentTextColor());
    }

    // ---- the account ---------------------------------------------------------------------------

    @Test
    public void creatingAnAccountAndOpeningTheEmailLinkLinksThePhone() throws Exception {
        server.close();
        server = TestSetup.https(); // its mails carry https links
        // setUp stored the first server's URL, so it is rewritten for the replacement.
        prefs.edit().putString("server_url", server.baseUrl()).commit();
        AdultActivity a = open();
        click(a, "Create an account");
        type(a, "E-mail", EMAIL);
        type(a, "Password", PASSWORD);
        type(a, "Password again", PASSWORD);
        click(a, "Create the account");
        settle();
        assertTrue(shows(a, "Account created. Open the link in the e-mail we sent"));
        assertNotNull(button(a, "I have confirmed my e-mail"));
        assertNotNull(prefs.getString("signup_pending", null));

        // Takes the first mail and keeps everything from its first "http" onward as the link.
        String mail = server.outbox().get(0);
        String link = mail.substring(mail.indexOf("http"));
        // Cuts the token off and replaces it with "nope". The screen must refuse it and leave the
        // phone unlinked.
        AdultActivity b = openLink(link.replaceAll("token=.*", "token=nope"));
        assertTrue(shows(b, "This confirmation link is not valid."));
        assertNull(prefs.getString("device_id", null));
        // Checks the manifest: a browsable VIEW of the confirmation link resolves to
        // AdultActivity, while another path on the same host resolves to nothing.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(AdultActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse(link.replaceAll("/confirm.*", "/other"))).addCategory(Intent.CATEGORY_BROWSABLE);
        assertNull(app.getPackageManager().resolveActivity(other, 0)); // only the confirmation path is claimed
        // Earlier openings with signup_pending stored may already have called finish, so the count
        // is taken just before the real link is opened.
        int finishes = server.requests("/rest/adult/signup/finish").size();
        // Opened with the full ACTION_VIEW intent, as a browser would hand it over, rather than
        // through openLink.
        b = Robolectric.buildActivity(AdultActivity.class, view).setup().get();
        settle();
        assertTrue(shows(b, "Your account is active and this phone is linked to it."));
        assertEquals(finishes + 1, server.requests("/rest/adult/signup/finish").size()); // the link's flow alone
        assertNotNull(prefs.getString("device_id", null));
        assertNotNull(prefs.getString("device_secret", null));
        // A completed link clears signup_pending and leaves a device id that the server also
        // lists.
        assertNull(prefs.getString("signup_pending", null));
        assertTrue(server.deviceIds().contains(prefs.getString("device_id", null)));
    }

    @Test
    public void finishButtonWaitsForTheConfirmationThenLinks() throws Exception {
        // Signs up through the client without confirming, so the screen opens with a sign-up
        // pending and shows the finish button.
        new ManagementApi(new AppPrefs(app)).signUp(EMAIL, PASSWORD);
        AdultActivity a = open();
        click(a, "I have confirmed my e-mail");
        settle();
        // An early press leaves the phone unlinked and keeps the button for a second try.
        assertTrue(shows(a, "Not confirmed yet. Open the link in the email, then press the button again."));
        assertNull(prefs.getString("device_id", null));
        server.confirmSignUp(EMAIL);
        click(a, "I have confirmed my e-mail");
        settle();
        assertTrue(shows(a, "Your account is active and this phone is linked to it."));
        assertNotNull(prefs.getString("device_secret", null));
    }

    @Test
    public void openingWithAPendingSignUpFinishesItOnItsOwn() throws Exception {
        new ManagementApi(new AppPrefs(app)).signUp(EMAIL, PASSWORD);
        // The confirmation already exists when the screen opens, so opening alone completes the
        // link with no button pressed.
        server.confirmSignUp(EMAIL);
        AdultActivity a = open();
        assertNotNull(prefs.getString("device_secret", null));
        assertTrue(shows(a, "Linked to your account: yes"));
    }

    @Test
    public void signUpMistakesAndRefusalsShowAMessage() throws Exception {
        AdultActivity a = open();
        click(a, "Create an account");
        type(a, "E-mail", EMAIL);
        type(a, "Password", PASSWORD);
        // The passwords differ by one character. This is caught on the phone, and no sign-up
        // request reaches the server.
        type(a, "Password again", PASSWORD + "!");
        click(a, "Create the account");
        assertEquals("The two passwords are not the same.", a.notice.getFirst());
        assertTrue(server.requests("/rest/adult/signup").isEmpty());

        // Creates the account on the server, then drops the link. The phone is unlinked but the
        // e-mail is taken, so the server refuses a second sign-up.
        linkAccount();
        prefs.edit().remove("device_id").remove("device_secret").commit();
        type(a, "E-mail", EMAIL);
        type(a, "Password", PASSWORD);
        type(a, "Password again", PASSWORD);
        click(a, "Create the account");
        settle();
        assertTrue(shows(a, "There is already an account for this e-mail address. Sign in instead."));

        // A pending value the server does not know. Opening clears it and asks for a new sign-up.
        prefs.edit().putString("signup_pending", "gone").commit();
        a = open();
        assertNull(prefs.getString("signup_pending", null));
        assertEquals("The sign-up has expired. Create the account again.", a.notice.getFirst());
    }

    @Test
    public void signInWithTheCodeStepLinksAndAppliesThePolicy() throws Exception {
        accountWithAuthenticator();
        AdultActivity a = open();
        // The leading space shows that the e-mail is trimmed before sign-in, since the code step
        // still follows.
        type(a, "E-mail", " " + EMAIL);
        type(a, "Password", PASSWORD);
        click(a, "Sign in");
        settle();
        assertTrue(shows(a, "Enter the code from your authenticator app or your e-mail."));
        assertNull(prefs.getString("device_id", null));
        // The field whose hint is "123456" is the code step's input.
        type(a, "123456", server.authenticatorCode(EMAIL));
        click(a, "Sign in");
        settle();
        assertTrue(shows(a, "Signed in. This phone is now linked to your account."));
        String id = prefs.getString("device_id", null);
        assertNotNull(id);
        // After sign-in the policy is applied: the stored applied_version equals the server's
        // version for this device, a report was sent, and edition is adult.
        assertEquals(server.policyFor(id).getInt("version"), prefs.getInt("applied_version", -1));
        assertNotNull(server.lastReport(id));
        assertEquals("adult", prefs.getString("edition", null));
    }

    @Test
    public void signInMistakesShowAMessageAndChangeNothing() throws Exception {
        accountWithAuthenticator();
        AdultActivity a = open();
        type(a, "Password", PASSWORD);
        click(a, "Sign in");
        // The check runs on the phone before any request, so no sign-in request is recorded.
        assertEquals("Type your e-mail address and password first.", a.notice.getFirst());
        assertTrue(server.requests("/rest/adult/signin").isEmpty());

        type(a, "E-mail", EMAIL);
        type(a, "Password", "wrong password");
        click(a, "Sign in");
        settle();
        assertTrue(shows(a, "The e-mail address or the password is not right."));
        // A wrong password starts no code step, so no challenge is kept.
        assertNull(a.challenge);

        type(a, "E-mail", EMAIL);
        type(a, "Password", PASSWORD);
        click(a, "Sign in");
        settle();
        type(a, "123456", "x");
        click(a, "Sign in");
        settle();
        assertTrue(shows(a, "That code is not right."));
        // After a wrong code the code field stays, so the person can try again without the
        // password.
        assertNotNull(field(a, "123456"));

        // Puts in a challenge the server never issued and redraws. A correct code then fails, and
        // the screen resets to the password step with nothing stored.
        a.challenge = "from before the server restarted";
        a.render(true);
        type(a, "123456", server.authenticatorCode(EMAIL));
        click(a, "Sign in");
        settle();
        assertTrue(shows(a, "The sign-in took too long. Start again with the password."));
        assertNull(a.challenge);
        assertNotNull(field(a, "Password"));
        assertNull(prefs.getString("device_id", null));
        // contains is checked rather than a null value, so even an empty device_secret would fail
        // the test.
        assertFalse(prefs.contains("device_secret"));
    }

    @Test
    public void anOrphanedPhoneSignsInAgainWithThePasswordAlone() throws Exception {
        String old = linkAccount();
        server.removeDevice(old);
        AdultActivity a = open();
        type(a, "E-mail", EMAIL);
        type(a, "Password", PASSWORD);
        click(a, "Sign in");
        settle();
        assertTrue(shows(a, "Signed in. This phone is now linked to your account."));
        // The default is true, so a false result proves orphaned was written as false, not merely
        // left absent.
        assertFalse(prefs.getBoolean("orphaned", true));
        assertTrue(server.deviceIds().contains(prefs.getString("device_id", null)));
        assertTrue(shows(a, "Linked to your account: yes"));
    }

    @Test
    public void authenticatorSetUpShowsTheKeyAndAcceptsTheCode() throws Exception {
        linkAccount();
        AdultActivity a = open();
        click(a, "Account");
        click(a, "Set up an authenticator app");
        settle();
        // The view's text starts with "Key: ". substring(5) drops those five characters and leaves
        // the key.
        String key = text(a, "Key: ").substring(5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(dialog).getMessage().toString().contains(key));
        // The neutral button starts an activity with an otpauth URI whose secret parameter is the
        // same key.
        dialogClick(dialog, AlertDialog.BUTTON_NEUTRAL);
        Uri uri = Shadows.shadowOf(a).getNextStartedActivity().getData();
        assertEquals("otpauth", uri.getScheme());
        assertEquals(key, uri.getQueryParameter("secret"));
        click(a, "Copy the key");
        assertEquals(key, clipboard());

        click(a, "Enter the code");
        // A prompt holding only a space counts as empty, so the input is trimmed.
        enterInPrompt(" ");
        assertTrue(shows(a, "Type the code first."));
        click(a, "Enter the code");
        enterInPrompt("x");
        assertTrue(shows(a, "That code is not right."));
        click(a, "Enter the code");
        enterInPrompt(server.authenticatorCode(EMAIL));
        assertTrue(shows(a, "Two-step sign-in is on."));
        assertTrue(server.adultState(EMAIL).getBoolean("authenticator"));
        // After the code is accepted, a further dialog's positive button copies eight lines to the
        // clipboard.
        dialogClick(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(8, clipboard().split("\n").length);
    }

    @Test
    public void keyHolderIsInvitedReinvitedAndShownFromTheAccountState() throws Exception {
        linkAccount();
        AdultActivity a = open();
        click(a, "Account");
        assertTrue(shows(a, "No key holder."));
        click(a, "Choose a key holder");
        // An empty address is refused with a message instead of being sent.
        enterInPrompt("");
        assertTrue(shows(a, "Type the key holder's e-mail address first."));
        click(a, "Choose a key holder");
        enterInPrompt("kim@example.org");
        assertEquals("An invitation was sent to kim@example.org.", a.notice.getFirst());
        assertTrue(shows(a, "Invited: kim@example.org. Waiting for them to accept."));
        click(a, "Send the invitation again");
        settle();
        // Outbox entries start with the recipient and a colon, so this counts the two invitations
        // sent to the key holder.
        assertEquals(2, server.outbox().stream().filter(m -> m.startsWith("kim@example.org:")).count());

        // The screen learns of the acceptance only through a check-in, so the test goes through
        // Home and Check now before looking at Account again.
        server.acceptKeyHolder(EMAIL);
        click(a, "Home");
        click(a, "Check now");
        settle();
        click(a, "Account");
        assertTrue(shows(a, "kim@example.org holds the key."));
        assertNull(button(a, "Send the invitation again"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Signs the phone up and in through the app's own client, as another session of it would. */
    private String linkAccount() throws Exception {
        // Built on the app's own AppPrefs, so the device id and secret that finishSignup stores
        // land in the same prefs the screens read.
        ManagementApi api = new ManagementApi(new AppPrefs(app));
        api.signUp(EMAIL, PASSWORD);
        server.confirmSignUp(EMAIL);
        api.finishSignup(false);
        // Sets edition and clears signup_pending by hand, so screens opened later find a finished
        // adult setup.
        prefs.edit().putString("edition", "adult").remove("signup_pending").commit();
        return prefs.getString("device_id", null);
    }

    /** An account with two-step sign-in on; the phone is left unlinked. */
    private void accountWithAuthenticator() throws Exception {
        linkAccount();
        ManagementApi api = new ManagementApi(new AppPrefs(app));
        // Runs with the linked device's stored credentials, which is why linkAccount comes first.
        api.postJson("/rest/adult/authenticator/start", new JSONObject(), true);
        api.confirmAuthenticator(server.authenticatorCode(EMAIL));
        // clear removes the link and server_url alike, so server_url is put back for the screens
        // the test opens next.
        prefs.edit().clear().putString("server_url", server.baseUrl()).commit();
    }

    private AdultActivity openLink(String link) {
        // This intent sets data but no action. openLink therefore covers data arriving without
        // ACTION_VIEW.
        AdultActivity a = Robolectric.buildActivity(AdultActivity.class,
                new Intent(app, AdultActivity.class).setData(Uri.parse(link))).setup().get();
        settle();
        return a;
    }

    private AdultActivity open() {
        // Started with no data, which is how the launcher path reaches the screen.
        AdultActivity a = Robolectric.buildActivity(AdultActivity.class).setup().get();
        settle();
        return a;
    }

    /** Waits (up to 10 s) for the screen's worker threads, then runs what they posted. */
    private static void settle() {
        // Each pass runs what the main looper holds, which may start further workers, then looks
        // for a live thread named like the screen's workers. Only threads named this way are
        // waited for.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive()
                    && t.getName().matches("dorrabex-(adult|signin|signup|finish|confirm|authenticator|update).*"));
            if (!working) {
                // The last worker may have posted its result just before ending, so the looper is
                // run once more before returning.
                ShadowLooper.idleMainLooper();
                return;
            }
            try {
                // Polls every 20 ms. An interrupt or the 10-second limit fails the test instead of
                // hanging it.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The screen's work did not finish");
    }

    private static String deadServer() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket frees it, so a connection
        // there is refused unless something else takes the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private void enterInPrompt(String text) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Fills every visible EditText in the latest dialog, then presses its positive button.
        find(prompt.getWindow().getDecorView(), v -> v instanceof EditText).forEach(v -> ((EditText) v).setText(text));
        dialogClick(prompt, AlertDialog.BUTTON_POSITIVE);
    }

    private static void dialogClick(AlertDialog dialog, int which) {
        // Fails if the latest dialog has already been dismissed, so a stale dialog from an earlier
        // step is not clicked.
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        // A button may start worker threads, so the click is followed by a full settle.
        settle();
    }

    private String clipboard() {
        // Reads the first item of the primary clip. It fails with an exception if nothing was
        // copied.
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static List<View> find(View view, Predicate<View> test) {
        List<View> out = new ArrayList<>();
        // Views that are not VISIBLE are skipped along with their whole subtree, so content of
        // hidden tabs never matches.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Pre-order: a parent comes before its children, and children come in index order, so
        // get(0) is the first match in that order.
        if (test.test(view)) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(find(((ViewGroup) view).getChildAt(i), test));
        }
        return out;
    }

    private static List<View> on(AdultActivity a, Predicate<View> test) {
        return find(a.getWindow().getDecorView(), test);
    }

    private static Button button(AdultActivity a, String text) {
        // Text must match exactly, and only the first match is returned. Null means no visible
        // button has that text.
        List<View> found = on(a, v -> v instanceof Button && ((Button) v).getText().toString().equals(text));
        return found.isEmpty() ? null : (Button) found.get(0);
    }

    private static void click(AdultActivity a, String text) {
        Button b = button(a, text);
        assertNotNull("No button " + text, b);
        // performClick returns true only when a listener ran, so a button with no action fails
        // here.
        assertTrue(b.performClick());
        // Runs work posted to the main looper, such as a redraw, but does not wait for worker
        // threads. Callers add settle for off-thread work.
        ShadowLooper.idleMainLooper();
    }

    private static EditText field(AdultActivity a, String hint) {
        // String.valueOf turns a missing hint into "null", so fields without hints are compared
        // without throwing.
        List<View> found = on(a, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
        return found.isEmpty() ? null : (EditText) found.get(0);
    }

    private static void type(AdultActivity a, String hint, String text) {
        EditText f = field(a, hint);
        assertNotNull("No field " + hint, f);
        // Sets the text only. Nothing is submitted until a button is clicked.
        f.setText(text);
    }

    private static boolean shows(AdultActivity a, String text) {
        // Matches a substring in any visible TextView. Buttons and EditTexts are TextViews too, so
        // their labels and contents count.
        return !on(a, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)).isEmpty();
    }

    private static String text(AdultActivity a, String start) {
        // Returns the first visible text starting with the prefix. It throws if none does.
        return ((TextView) on(a, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)).get(0))
                .getText().toString();
    }

    private static TextView noticeView(AdultActivity a) {
        // Throws if no notice is set. The view must hold exactly the notice's text.
        String notice = a.notice.getFirst();
        return (TextView) on(a, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(notice)).get(0);
    }
}
