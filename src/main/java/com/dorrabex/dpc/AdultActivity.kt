/*
 * The adult's own self-restriction screen: an account, a key holder, levels, try-outs, the night
 * internet cut, the update window, approved sites, the screen filter and face blur. Built in code
 * like StatusActivity; the listeners in app.policy call the static handlers in the companion, and
 * the tasks post their outcome back through UiNoticeRunnable, UiChecksRunnable and CallbackRunnable.
 */
package com.dorrabex.dpc

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import app.policy.ActivityActionClickListener
import app.policy.AdultActionClickListener
import app.policy.AdultActivityTask
import app.policy.AdultApiRequest
import app.policy.AdultClickListener
import app.policy.AdultButtonClickListener
import app.policy.AdultStateClickListener
import app.policy.AdultDialogAction
import app.policy.AdultDialogClickListener
import app.policy.AdultTextChoiceListener
import app.policy.AdultListDialogListener
import app.policy.AdultDialogListener
import app.policy.AdultMultiChoiceListener
import app.policy.AdultPrefsClickListener
import app.policy.AdultPromptListener
import app.policy.AdultStringClickListener
import app.policy.AdultViewClickListener
import app.policy.ApiFetchFunction
import app.policy.AppPrefs
import app.policy.BackgroundTask
import app.policy.Category
import app.policy.Change
import app.policy.ClickDispatcher
import app.policy.ConfirmClickListener
import app.policy.ConfirmLinkAction
import app.policy.DevicePolicyApplier
import app.policy.FilterTask
import app.policy.FinishSignUpTask
import app.policy.FirstLevelApp
import app.policy.FormatterFunction
import app.policy.HttpException
import app.policy.KeyHolder
import app.policy.Level
import app.policy.LookupFunction
import app.policy.ManagementApi
import app.policy.NightWindow
import app.policy.PairingCallback
import app.policy.PinDialogListener
import app.policy.Policy
import app.policy.PolicyParser
import app.policy.ProtectionManager
import app.policy.RefreshTask
import app.policy.SignInOrTakeControlTask
import app.policy.SignInSignUpTask
import app.policy.Tab
import app.policy.TimeSetHandler
import app.policy.TryOutAction
import app.policy.UpdateWindow
import app.policy.WindowInsetsPadding
import app.work.impl.DispatchLambda

import org.json.JSONObject

import java.io.IOException
import java.util.Locale

import kotlin.concurrent.thread

import tryout.policy.loadPolicy

class AdultActivity : Activity() {

    /** The message line: text and whether it is good news. Written by the tasks, shown by render. */
    @JvmField var notice: Pair<String, Boolean>? = null

    /** True while a server action runs; a full render waits for it. */
    @JvmField var busy = false

    /** The arrangement this screen last drew, as made by [shapeOf]. */
    @JvmField var shape: String? = null

    /** Main-thread handler that runs RefreshTask every 30 seconds while the screen is in front. */
    @JvmField val ticker = Handler(Looper.getMainLooper())

    /** The sign-in challenge between the password step and the code step. */
    @JvmField var challenge: String? = null

    /** True while the create-account form is shown instead of the sign-in form. */
    @JvmField var creating = false

    /** An extra sentence added to the next success notice. */
    @JvmField var actionNote: String? = null

    /** (package, name) of an app just blocked, so the action runner checks it is suspended. */
    @JvmField var verifyAfter: Pair<String, String>? = null

    /**
     * Null means no tab was picked yet, and currentTab chooses one from the link state on every
     * call.
     */
    private var tab: Tab? = null
    /**
     * Lines from the last protection self-test, shown on the Home tab. Null shows nothing.
     */
    private var checks: List<String>? = null
    /**
     * The pair (key, otpauth URI) set by showAuthenticator. While it is non-null, the two-step
     * section shows the key buttons instead of the start button. It is cleared only once the code
     * is confirmed.
     */
    private var authSetup: Pair<String, String>? = null
    /**
     * Flipped by onDetailsTapped. It lives only as long as this activity instance.
     */
    private var detailsOpen = false
    /**
     * Makes the check-in on opening run once per activity instance, not on every resume.
     */
    private var checkedIn = false
    /**
     * Set only by renderHome and reset at the start of each render, so updateTexts does nothing on
     * other tabs.
     */
    private var statusView: TextView? = null
    /**
     * The start and end that chooseNightApps was opened with, kept for the "No apps" button, which
     * saves the cut with an empty list.
     */
    private var nightWindow: Pair<String, String>? = null
    /**
     * The end time for the second picker, saved by pickWindow. onStartTimeSet falls back to 06:00
     * when this is null.
     */
    private var pickEnd: Pair<Int, Int>? = null
    /**
     * The tick array the night-app dialog writes through its multi-choice listener.
     * onNightAppsChosen reads it by index.
     */
    private var nightChecked: BooleanArray? = null
    /**
     * Parallel to keepApps, one tick per keepable app. Both are set in showFirstLevelDialog and
     * are read and cleared by confirmRaiseClick.
     */
    private var keepChecked: BooleanArray? = null
    private var keepApps: List<FirstLevelApp>? = null
    /**
     * Ticks for the apps of the chosen category. Set only when that category lists apps, and
     * cleared when the block is sent.
     */
    private var categoryAppChecked: BooleanArray? = null
    /**
     * One instance is reused so removeCallbacks in onResume and onPause can find it.
     */
    private val refresh = RefreshTask(this)
    /**
     * Assigned in onCreate. render must not run before that.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            // Base padding in raw pixels. applyRootInsets uses the same PAD values and adds the
            // system bar sizes to them.
            setPadding(PAD / 2, PAD, PAD / 2, PAD)
            setOnApplyWindowInsetsListener(WindowInsetsPadding(0))
        }
        // The root sits in a ScrollView so long tabs scroll. Its content is first built by render
        // in onResume, not here.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(BG)
            addView(root, MATCH_PARENT, WRAP_CONTENT)
        })
        // Handles a confirmation link that started the activity.
        confirmFromLink(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent. confirmFromLink then strips
        // its data.
        setIntent(intent)
        confirmFromLink(intent)
    }

    /** The e-mail confirmation link carries its token as the query parameter "token". */
    private fun confirmFromLink(intent: Intent?) {
        val token = intent?.data?.getQueryParameter("token")
        if (token.isNullOrBlank()) return
        // Clearing the data means a later read of this Intent finds no token, so the same link is
        // not confirmed twice.
        intent.data = null
        // busy is set before the thread starts. This holds off non-forced renders and other
        // actions, and makes onResume skip finishing a pending sign-up.
        busy = true
        // The same action class with kind 0 confirms an authenticator code, in
        // onAuthenticatorCodeConfirmed.
        thread(name = "dorrabex-confirm-link") { ConfirmLinkAction(this, token, 1).invoke() }
    }

    override fun onResume() {
        super.onResume()
        // The render is forced because a link confirmation may already have set busy.
        render(true)
        // Removing the callback first means repeated resumes never leave two refresh runs queued.
        ticker.removeCallbacks(refresh)
        ticker.postDelayed(refresh, 30_000)
        val prefs = AppPrefs(this)
        // The first resume of a linked phone checks in quietly. An unlinked phone whose sign-up
        // was left pending tries to finish that sign-up instead.
        if (!checkedIn) {
            checkedIn = true
            // Uses the same test as linked(): credentials, and not orphaned.
            if (prefs.hasDeviceCredentials() && !prefs.isOrphaned()) {
                thread(name = "dorrabex-adult-open") { AdultActivityTask(this, 3).invoke() }
            } else if (!busy && prefs.prefs.getString("signup_pending", null) != null) {
                // busy: the confirmation link's own flow finishes the sign-up.
                thread(name = "dorrabex-finish-signup") { FinishSignUpTask(this, true).invoke() }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Nothing refreshes while the screen is not in front.
        ticker.removeCallbacks(refresh)
    }

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    private fun prefs() = AppPrefs(this)

    /**
     * A phone that still has credentials but is orphaned counts as not linked here. statusLines
     * and the Home and Apps tabs look only at the credentials.
     */
    private fun linked(prefs: AppPrefs = prefs()) = prefs.hasDeviceCredentials() && !prefs.isOrphaned()

    /** The adult account's state as the server last sent it (stored by ManagementApi.storeAdultState). */
    fun state(): PolicyParser {
        // Returns an empty state rather than failing when nothing was stored.
        val prefs = prefs().prefs
        val json = prefs.getString("adult_state", null)
        // A missing value parses as "{}". A malformed stored string is caught, and an empty object
        // is used instead, so every field falls back to its default.
        val root = runCatching { JSONObject(json ?: "{}") }.getOrElse { JSONObject() }
        // When no receive time was stored, the current time is used as the time the state was
        // received.
        return PolicyParser(root, prefs.getLong("adult_state_at", System.currentTimeMillis()))
    }

    private fun keyHolderOf(state: PolicyParser): KeyHolder? {
        // A missing keyHolder object means there is no key holder. optString gives "" for an
        // absent key. The optional fields turn that into null through ifBlank, while email stays
        // "".
        val k = state.root.optJSONObject("keyHolder") ?: return null
        return KeyHolder(
            k.optString("email"), k.optBoolean("active"), k.optBoolean("inviteExpired"),
            k.optString("nextEmail").ifBlank { null }, k.optBoolean("nextAccepted"),
            k.optString("nextWhen").ifBlank { null }, k.optBoolean("googleAvailable"),
            k.optString("googleEmail").ifBlank { null },
        )
    }

    /** Sums up what decides the layout, so that a change can be noticed and the screen redrawn. */
    fun shapeOf(): String {
        // Each part is turned into text and joined with "/", for example
        // "true/false/false/false/false/HOME/...". Any changed part gives a different string.
        // UiNoticeRunnable code 5 compares this string with shape to decide between a full render
        // and updateTexts.
        val prefs = prefs()
        val p = prefs.prefs
        return listOf(
            prefs.hasDeviceCredentials().toString(),
            prefs.isOrphaned().toString(),
            (p.getString("signup_pending", null) != null).toString(),
            (challenge != null).toString(),
            creating.toString(),
            currentTab().name,
            p.getLong("adult_state_at", 0).toString(),
            p.getString("try_out_kind", "") ?: "",
            p.getInt("applied_version", 0).toString(),
            p.getString("last_error", "") ?: "",
            DevicePolicyApplier(this).isDeviceOwner().toString(),
        ).joinToString("/")
    }

    /**
     * Once a tab has been tapped it stays. Before that, linking or unlinking moves the default
     * between HOME and ACCOUNT.
     */
    private fun currentTab(): Tab = tab ?: if (linked()) Tab.HOME else Tab.ACCOUNT

    /** Display name of an app given as (package, name). */
    fun nameOf(app: Pair<*, *>): String {
        // A stored non-blank name wins.
        val name = app.second as? String
        if (!name.isNullOrBlank()) return name
        val pkg = app.first as? String ?: return ""
        // An app that is not installed makes getApplicationInfo throw. The package name is then
        // shown. A pair whose first part is not a String gives "".
        return runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)
    }

    /** User-facing text for any failure. */
    fun explain(error: Throwable): String {
        // The expiry markers are searched in the raw body before any JSON parsing, so they win
        // over any server text.
        if (error is HttpException) {
            val body = error.body ?: ""
            if (body.contains("signup_expired")) return "The sign-up has expired. Create the account again."
            if (body.contains("signin_expired")) return "The sign-in took too long. Start again with the password."
            // Takes "message", then "error". A body that is not JSON, or has neither key, gives
            // null.
            val serverText = runCatching {
                val json = JSONObject(body)
                json.optString("message").ifBlank { json.optString("error") }
            }.getOrNull()?.takeIf { it.isNotBlank() }
            // A 401 with no server text means the link to the account is gone. A 401 that carries
            // text shows the text instead.
            if (error.code == 401 && serverText == null) {
                return "This phone is no longer linked to your account. Sign in again."
            }
            if (serverText != null) return serverText
            // For example, a 503 with an empty body gives "The server had a problem (503)", and a
            // 404 gives "The server refused this (404)".
            return if (error.code >= 500) "The server had a problem (${error.code}). Try again later."
            else "The server refused this (${error.code})."
        }
        // This is checked after HttpException, so an HTTP reply is described by its status code.
        // Other I/O failures are treated as the server being unreachable.
        if (error is IOException) return "The server could not be reached. Check the internet connection and try again."
        // Uses the exception's own message when it is not blank, and otherwise its class name.
        return error.message?.takeIf { it.isNotBlank() } ?: "Something went wrong (${error.javaClass.simpleName})."
    }

    /**
     * Worker thread, once the account is linked: apply the policy it came with, forget the sign-in
     * and sign-up steps and refresh the protection service. Touches no views.
     */
    fun afterLinked(policy: Policy?) {
        val context = applicationContext
        val prefs = AppPrefs(context)
        // These are written from the worker thread. The UI thread sees them on the next render it
        // is posted.
        challenge = null
        creating = false
        prefs.setSignupPending(null)
        // Clears the orphaned mark and records this phone as the adult edition.
        prefs.prefs.edit().putBoolean("orphaned", false).putString("edition", "adult").apply()
        if (policy != null) {
            val applier = DevicePolicyApplier(context)
            // The version is stored only after applyPolicy returns. If it throws, the old version
            // stays recorded.
            val report = applier.applyPolicy(policy)
            prefs.setAppliedVersion(policy.version)
            // A failed status report is ignored so the link still completes.
            runCatching { ManagementApi(prefs).syncReport(report) }
            prefs.setLastSync(System.currentTimeMillis())
        }
        prefs.setLastError(null)
        // Runs last, after the prefs and the policy are in place.
        ProtectionManager.updateProtectionService(context)
    }

    /**
     * Worker thread: report the phone's status for [event], apply what the server sends back and
     * return the settings that are not in force. Throws on failure.
     */
    fun syncAndApply(event: String): List<String> {
        val context = applicationContext
        val prefs = AppPrefs(context)
        val api = ManagementApi(prefs)
        val applier = DevicePolicyApplier(context)
        val none = emptyList<String>()
        // This Policy is handed only to buildStatus. It carries the stored applied version, or -1
        // when none was stored.
        val placeholder = Policy(
            "unknown", prefs.prefs.getInt("applied_version", -1), "", "active",
            none, true, null, none, none, false,
            none, null, null, false, false,
            "prompt", 0L, none,
            "hold", 120, 300, false, false, false, none,
            none, none, none, none, none, none, false,
            none, false, "women", null, false, none, null,
            null, null, -99, null,
        )
        // A thrown error goes to the caller. A null reply falls back to the stored policy, just as
        // a running level try-out does.
        val reply = api.syncReport(DevicePolicyApplier.buildStatus(applier, placeholder, event))
        // While a level is being tried, its own policy stays in force (loadPolicy picks it).
        val policy = if (reply == null || prefs.prefs.getString("try_out_kind", null) == "level") loadPolicy(prefs) else reply
        var skipped = emptyList<String>()
        // When neither the server nor the store gives a policy, nothing is applied and an empty
        // list is returned.
        if (policy != null) {
            val report = applier.applyPolicy(policy)
            prefs.setAppliedVersion(policy.version)
            skipped = report.skipped
        }
        // The sync time is recorded even when no policy was applied.
        prefs.setLastSync(System.currentTimeMillis())
        prefs.setLastError(null)
        ProtectionManager.updateProtectionService(context)
        return skipped
    }

    /** Runs a server action on a worker thread; BackgroundTask applies the policy it returns. */
    fun act(successText: String, action: Function1<ManagementApi, Policy?>) {
        // While another action runs, a second tap is dropped without any message.
        if (busy) return
        busy = true
        // The forced render shows this progress text even though busy is now set.
        notice = Pair("Working...", true)
        render(true)
        // The action's outcome and the clearing of busy are left to BackgroundTask.
        thread(name = "dorrabex-adult-action") { BackgroundTask(this, action, successText, 0).invoke() }
    }

    /**
     * Uses the same busy guard as act, but shows no text and does not render. Callers set their
     * own progress text first when they want one.
     */
    private fun startTask(name: String, task: () -> Any?) {
        if (busy) return
        busy = true
        thread(name = name) { task() }
    }

    // ---------------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------------

    @JvmOverloads
    fun render(force: Boolean = false) {
        // A non-forced render waits while an action runs, so its progress screen stays. Forced
        // renders draw regardless of busy.
        if (busy && !force) return
        // The whole tree is rebuilt each time, so text typed into a field is lost on every render.
        root.removeAllViews()
        // Only renderHome sets this again, so on other tabs the old view is not updated.
        statusView = null
        val prefs = prefs()
        val state = state()
        // The shape is recorded before drawing, so it matches what is drawn next.
        shape = shapeOf()

        root.addView(heading(getString(R.string.app_name)))
        // The notice stays across renders until a handler replaces or clears it.
        notice?.let { (text, ok) ->
            root.addView(TextView(this).apply {
                this.text = text
                textSize = 15f
                setTextColor(if (ok) OK else STOP)
                setPadding(0, 20, 0, 0)
            })
        }

        val tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for (t in Tab.values()) {
            // The tag lets onTabSelect read the tab from the clicked view. Equal weights with zero
            // width give each tab the same width.
            tabs.addView(Button(this).apply {
                text = t.label
                tag = t
                // The current tab's button is disabled, which marks it as the current one.
                isEnabled = t != currentTab()
                setOnClickListener(ActivityActionClickListener(this@AdultActivity, t, 1))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        root.addView(tabs, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 24 })

        when (currentTab()) {
            Tab.HOME -> renderHome(prefs, state)
            Tab.APPS -> renderApps(prefs, state)
            Tab.INTERNET -> renderInternet(prefs, state)
            Tab.ACCOUNT -> renderAccount(prefs, state)
        }
        // The status text is filled in once the views exist.
        updateTexts()
    }

    /** Refreshes the texts that change with time only. */
    fun updateTexts() {
        // Does nothing when the Home tab is not shown.
        statusView?.text = statusLines(prefs(), state())
    }

    /**
     * Rebuilt from prefs and the server state on each call, so the minute counts advance with the
     * refresh ticker.
     */
    private fun statusLines(prefs: AppPrefs, state: PolicyParser): String = buildList {
        if (!prefs.hasDeviceCredentials()) {
            add("This phone is not linked to an account yet.")
        } else if (prefs.isOrphaned()) {
            add("This phone is no longer linked to your account.")
        } else {
            add("Linked to your account: yes")
        }
        add("In control of this phone: " + if (DevicePolicyApplier(this@AdultActivity).isDeviceOwner()) "yes" else "NO")
        if (prefs.hasDeviceCredentials()) add("Level: ${state.level}")
        val lastSync = prefs.prefs.getLong("last_sync", 0)
        // Whole minutes, rounded down. For example, 150000 ms ago shows 2.
        add(if (lastSync > 0) "Last checked: ${(System.currentTimeMillis() - lastSync) / 60_000} minute(s) ago" else "Last checked: not yet")
        // The try-out line needs both a stored name and a try-out kind.
        prefs.prefs.getString("try_out_name", null)?.let { name ->
            if (prefs.prefs.getString("try_out_kind", null) != null) {
                val started = prefs.prefs.getLong("try_out_started", 0)
                add("Trying out: $name, for ${(System.currentTimeMillis() - started) / 60_000} minute(s)")
            }
        }
        val window = state.updateWindow
        // Measured against the estimated server time, not the phone clock. Adding 1 to the
        // rounded-down minutes means 90000 ms left shows 2, and 30000 ms shows 1.
        if (window.until > state.estimatedServerTime) {
            add("Update window open for ${(window.until - state.estimatedServerTime) / 60_000 + 1} more minute(s)")
        }
    }.joinToString("\n")

    private fun renderHome(prefs: AppPrefs, state: PolicyParser) {
        // The text starts empty. updateTexts at the end of render fills it.
        val status = body("")
        statusView = status
        root.addView(status)
        // A stored error stays on screen until it is dismissed.
        prefs.prefs.getString("last_error", null)?.let {
            root.addView(errorBox(it))
            root.addView(button("Dismiss", AdultPrefsClickListener(prefs, this, 1)))
        }
        if (prefs.isOrphaned()) {
            root.addView(body("The settings on this phone stay in force. Forget the old link, then sign in again on the Account tab."))
            root.addView(button("Forget the old link", AdultStateClickListener(this, state, 4)))
        }
        // Only the credentials are checked, so an orphaned phone still shows the level controls
        // below, together with the forget button above.
        if (!prefs.hasDeviceCredentials()) {
            root.addView(button("Sign in or create an account", AdultButtonClickListener(this, 13)))
        } else {
            root.addView(label("Level ${state.level}"))
            root.addView(button("About this level", AdultStateClickListener(this, state, 0)))
            @Suppress("UNCHECKED_CAST")
            for (level in state.levels as List<Level>) {
                root.addView(body("${level.level}. ${level.name}\n${level.summary}"))
                if (level.level > state.level) {
                    root.addView(button("Raise to level ${level.level}", AdultClickListener(this, state, level, 0)))
                }
                if (level.level != state.level) {
                    root.addView(button("Try level ${level.level} for a while", AdultClickListener(this, state, level, 1)))
                }
            }
            @Suppress("UNCHECKED_CAST")
            val pending = state.pending as List<Change>
            // Each waiting change gets its own cancel button, whose lambda captures that change.
            if (pending.isNotEmpty()) {
                root.addView(label("Waiting to take effect (${state.waitHours} h wait)"))
                for (change in pending) {
                    root.addView(body("${change.summary} — ${change.effectiveText}"))
                    root.addView(button("Cancel this change", View.OnClickListener {
                        act("The change is cancelled.", DispatchLambda(3, change) as Function1<ManagementApi, Policy?>)
                    }))
                }
            }
            root.addView(button("Check now", AdultButtonClickListener(this, 17)))
            root.addView(button("Check the protection", AdultButtonClickListener(this, 15)))
            // The self-test lines stay until the next test or until the activity is recreated.
            checks?.let { lines -> root.addView(body(lines.joinToString("\n"))) }
            root.addView(button("Send a report", AdultPrefsClickListener(prefs, this, 0)))
            // The try-out button appears while any try-out kind is stored, level or night.
            if (prefs.prefs.getString("try_out_kind", null) != null) {
                root.addView(button("End the try-out", AdultButtonClickListener(this, 12)))
            }
            // The kiosk button needs device ownership and a stored policy with the kiosk on.
            // Without a stored policy it is hidden.
            if (DevicePolicyApplier(this).isDeviceOwner() && (loadPolicy(prefs)?.kioskEnabled == true)) {
                root.addView(button("Open the kiosk", AdultButtonClickListener(this, 18)))
            }
        }
        root.addView(button(if (detailsOpen) "Hide details" else "Details", AdultButtonClickListener(this, 7)))
        if (detailsOpen) {
            // Shows "not set" or "not registered" when nothing is stored.
            root.addView(body(
                "Server: ${prefs.prefs.getString("server_url", null) ?: "not set"}\n" +
                    "Device: ${prefs.prefs.getString("device_id", null) ?: "not registered"}\n" +
                    "Applied version: ${prefs.prefs.getInt("applied_version", 0)}"
            ))
            root.addView(button("What is in force", AdultStateClickListener(this, state, 2)))
            root.addView(button("Share the state", AdultStateClickListener(this, state, 5)))
            root.addView(button("Refresh", AdultStateClickListener(this, state, 3)))
        }
        root.addView(button("Check for an app update", AdultButtonClickListener(this, 5)))
        root.addView(button("Photo credits", AdultButtonClickListener(this, 6)))
    }

    private fun renderApps(prefs: AppPrefs, state: PolicyParser) {
        // Only the credentials are checked, so an orphaned phone still sees its lists.
        if (!prefs.hasDeviceCredentials()) {
            root.addView(body("Link this phone to your account first, on the Account tab."))
            return
        }
        root.addView(label("Blocked apps"))
        @Suppress("UNCHECKED_CAST")
        val blocked = state.blockedApps as List<Pair<String, String>>
        // Shows "None." for an empty list. Otherwise one display name per line, taken from nameOf.
        root.addView(body(if (blocked.isEmpty()) "None." else blocked.joinToString("\n") { nameOf(it) }))
        root.addView(button("Block an app", AdultButtonClickListener(this, 9)))
        @Suppress("UNCHECKED_CAST")
        val exceptions = state.appExceptions as List<Pair<String, String>>
        if (exceptions.isNotEmpty()) {
            root.addView(label("Let through for now"))
            root.addView(body(exceptions.joinToString("\n") { nameOf(it) }))
            // The list shown is the one drawn here, not re-read when the button is tapped.
            root.addView(button("Block one of them again", View.OnClickListener { chooseExceptionToBlock(exceptions) }))
        }
        root.addView(label("Blocked kinds of app"))
        @Suppress("UNCHECKED_CAST")
        val categories = state.blockedCategories as List<String>
        root.addView(body(if (categories.isEmpty()) "None." else categories.joinToString("\n")))
        root.addView(button("Block a kind of app", AdultButtonClickListener(this, 16)))

        val window = state.updateWindow
        root.addView(label("Update window"))
        // Open means the end time is still ahead of the estimated server time.
        val open = window.until > state.estimatedServerTime
        root.addView(body(
            if (open) "Open: blocked apps can be updated for now."
            else if (window.available) "Blocked apps can be updated for ${window.minutes} minutes at a time."
            else "Not available at this level."
        ))
        // With the window closed and not available at this level, no button is drawn.
        if (open || window.available) {
            root.addView(button(if (open) "Close the update window" else "Open the update window", ActivityActionClickListener(this, window, 4)))
        }
        // The store link is offered only while the window is open.
        if (open) root.addView(button("Open the app store", AdultButtonClickListener(this, 14)))
    }

    private fun renderInternet(prefs: AppPrefs, state: PolicyParser) {
        if (!prefs.hasDeviceCredentials()) {
            root.addView(body("Link this phone to your account first, on the Account tab."))
            return
        }
        root.addView(label("Night internet cut"))
        val night = state.nightCut
        // A null night cut means the cut is off.
        if (night == null) {
            root.addView(body("Off."))
            root.addView(button("Set a night cut", AdultStateClickListener(this, state, 6)))
        } else {
            @Suppress("UNCHECKED_CAST")
            val allowed = night.allowed as List<Pair<String, String>>
            // The allowed apps are listed only when there are some.
            root.addView(body("From ${night.start} to ${night.end}." +
                if (allowed.isEmpty()) "" else "\nAllowed at night: " + allowed.joinToString(", ") { nameOf(it) }))
            root.addView(button("Change the times", AdultStateClickListener(this, state, 7)))
            root.addView(button("Choose the apps allowed at night", AdultActionClickListener(this, night.start, night.end, 0)))
            root.addView(button("Allow one more app at night", ActivityActionClickListener(this, night, 0)))
            for (app in allowed) {
                // An "Open" button is drawn only for apps that have a launcher intent. Every
                // allowed app gets a remove button.
                packageManager.getLaunchIntentForPackage(app.first)?.let { launch ->
                    root.addView(button("Open ${nameOf(app)}", ActivityActionClickListener(this, launch, 3)))
                }
                root.addView(button("Remove ${nameOf(app)} from the night list", AdultStringClickListener(this, app.first, 2)))
            }
        }
        root.addView(button("Try the night cut", AdultButtonClickListener(this, 12)))

        root.addView(label("Approved sites"))
        @Suppress("UNCHECKED_CAST")
        val sites = state.approvedSites as List<String>
        // Each approved site gets its own remove button.
        for (site in sites) {
            root.addView(button("Remove $site", AdultActionClickListener(this, state, site)))
        }
        // The field is handed to the add button's listener, which reads its text when the button
        // is tapped.
        val field = EditText(this).apply {
            hint = "example.org"
            setSingleLine(true)
            setTextColor(INK)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        root.addView(field)
        root.addView(button("Add the site", AdultActionClickListener(this, state, field, 5)))
        root.addView(button("Open the filter test site", ClickDispatcher(this, FILTER_TEST_HOST, "filter test site", state, 1)))

        root.addView(label("Screen filter"))
        // The filter and face-blur lines come from the stored policy, not from the server state.
        // Without a stored policy both show "Off.".
        val policy = loadPolicy(prefs)
        root.addView(body(if (policy?.screenFilterOn == true) "On." else "Off."))
        // This tab offers a button to switch the filter on, but none to switch it off.
        if (policy?.screenFilterOn != true) root.addView(button("Switch the screen filter on", AdultButtonClickListener(this, 1)))
        root.addView(button("Accessibility settings", AdultButtonClickListener(this, 3)))
        root.addView(button("Filter today", AdultButtonClickListener(this, 4)))
        root.addView(button("Test the screen filter", AdultButtonClickListener(this, 2)))
        root.addView(label("Face blur"))
        root.addView(body(if (policy?.faceBlurOn == true) "On: blurs ${policy.faceBlurWho}." else "Off."))
        root.addView(button("Blur faces", AdultButtonClickListener(this, 8)))
    }

    private fun renderAccount(prefs: AppPrefs, state: PolicyParser) {
        // A linked phone sees only the key holder and two-step sections. The sign-in forms below
        // are for phones that are not linked.
        if (linked(prefs)) {
            root.addView(body("This phone is linked to your account."))
            val holder = keyHolderOf(state)
            root.addView(label("Key holder"))
            // The cases are tested in order, so an active holder is shown as holding the key even
            // when the invitation has expired. The next holder, when there is one, is appended on
            // its own line.
            root.addView(body(when {
                holder == null -> "No key holder. A key holder has to agree before protection can be lowered."
                holder.active -> "${holder.email} holds the key."
                holder.inviteExpired -> "The invitation to ${holder.email} has expired."
                else -> "Invited: ${holder.email}. Waiting for them to accept."
            } + (holder?.nextEmail?.let { "\nNext key holder: $it" + if (holder.nextAccepted) " (accepted)" else "" } ?: "")))
            root.addView(button(if (holder == null) "Choose a key holder" else "Change the key holder", AdultViewClickListener(this, holder, 0)))
            if (holder != null && !holder.active) root.addView(button("Send the invitation again", AdultViewClickListener(this, holder, 1)))

            root.addView(label("Two-step sign-in"))
            val setup = authSetup
            // The button itself goes to the listener so it can be disabled and relabelled while
            // the set-up starts.
            if (setup == null) {
                val start = Button(this).apply { text = "Set up an authenticator app" }
                start.setOnClickListener(AdultActionClickListener(this, null, start, 3))
                root.addView(start, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 16 })
            } else {
                root.addView(body("Key: ${setup.first}"))
                root.addView(button("Open in the authenticator app", AdultStringClickListener(this, setup.second, 0)))
                root.addView(button("Copy the key", AdultStringClickListener(this, setup.first, 1)))
                root.addView(button("Enter the code", View.OnClickListener { promptCode() }))
            }
            return
        }
        // An orphaned phone gets this line above the sign-in forms.
        if (prefs.isOrphaned()) {
            root.addView(body("This phone is no longer linked to your account. Its settings stay in force until you sign in again."))
        }
        val pendingEmail = prefs.prefs.getString("signup_pending", null)
        // The confirm button is hidden while the code step or the create form is shown.
        if (pendingEmail != null && !creating && challenge == null) {
            root.addView(body("We sent a link to your e-mail. Open it, then press the button."))
            root.addView(button("I have confirmed my e-mail", AdultButtonClickListener(this, 11)))
        }
        val currentChallenge = challenge
        // During the code step, only the code field is drawn, and the method returns before the
        // forms.
        if (currentChallenge != null) {
            root.addView(label("Code"))
            val code = field("123456", password = false).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            root.addView(code)
            root.addView(button("Sign in", AdultActionClickListener(this, currentChallenge, code, 1)))
            return
        }
        // creating switches between the create form and the sign-in form. Each form has a button
        // that switches to the other.
        if (creating) {
            root.addView(label("Create an account"))
            val email = field("E-mail", password = false)
            val password = field("Password", password = true)
            val again = field("Password again", password = true)
            root.addView(email)
            root.addView(password)
            root.addView(again)
            root.addView(button("Create the account", ClickDispatcher(this, email, password, again, 0)))
            root.addView(button("I already have an account", AdultButtonClickListener(this, 10)))
        } else {
            root.addView(label("Sign in"))
            val email = field("E-mail", password = false)
            val password = field("Password", password = true)
            root.addView(email)
            root.addView(password)
            root.addView(button("Sign in", AdultActionClickListener(this, email, password, 2)))
            root.addView(button("Create an account", AdultButtonClickListener(this, 0)))
        }
    }

    // ---------------------------------------------------------------------
    // Results posted back by the tasks (UI thread)
    // ---------------------------------------------------------------------

    /** The protection self-test's lines (UiChecksRunnable kind 6). */
    fun showChecks(results: List<*>) {
        // busy is cleared here so the forced render and later actions can run.
        busy = false
        checks = results.map { FormatterFunction.statusLine.invoke(it) as String }
        render(true)
    }

    /** The authenticator set-up: (secret, otpauth URI) or the failure (UiChecksRunnable kind 1). */
    fun showAuthenticator(result: Result<Pair<String, String>>) {
        // busy is cleared first, on success and failure alike.
        busy = false
        // On success, the key is kept in authSetup, so the Account tab can show it again after the
        // dialog is closed.
        result.onSuccess { setup ->
            authSetup = setup
            notice = null
            AlertDialog.Builder(this)
                .setTitle("Authenticator app")
                .setMessage("Add this key to your authenticator app, then enter the code it shows.\n\n${setup.first}")
                .setPositiveButton("Enter the code", AdultTextChoiceListener(this, setup.first, setup.second, 0))
                .setNeutralButton("Open the app", AdultTextChoiceListener(this, setup.first, setup.second, 1))
                .setNegativeButton("Copy the key", AdultTextChoiceListener(this, setup.first, setup.second, 2))
                .show()
        }
        // On failure, authSetup is left as it was.
        result.onFailure { notice = Pair(explain(it), false) }
        // The render happens after the dialog is shown. The dialog stays above the rebuilt screen.
        render(true)
    }

    /** The authenticator confirmation: backup codes, or the failure (UiChecksRunnable kind 0). */
    fun showAuthenticatorConfirmed(value: Any?) {
        busy = false
        // A Throwable means the confirmation failed. Any other value is taken as the backup codes.
        if (value is Throwable) {
            notice = Pair(explain(value), false)
        } else {
            // authSetup is cleared only on success, so a wrong code keeps the key buttons
            // available.
            authSetup = null
            notice = Pair("Two-step sign-in is on.", true)
            val codes = value?.toString().orEmpty()
            // When the codes are blank, no dialog is shown.
            if (codes.isNotBlank()) {
                AlertDialog.Builder(this)
                    .setTitle("Backup codes")
                    .setMessage("Keep these somewhere safe. Each one works once if the authenticator app is lost.\n\n$codes")
                    .setPositiveButton("Copy", ConfirmClickListener(this, codes, 0))
                    .setNegativeButton("Close", null)
                    .show()
            }
        }
        render(true)
    }

    /** Lists the apps the first level would block and lets the keepable ones be kept. */
    fun showFirstLevelDialog(state: PolicyParser, level: Level, apps: List<FirstLevelApp>) {
        // The apps are sorted once, then split in two by FormatterFunction.negateEnabled. The tick
        // list and the keep step use only the second group.
        val sorted = apps.sortedBy { FormatterFunction.lowercaseText.invoke(it) as String }
        val fixed = sorted.filter { FormatterFunction.negateEnabled.invoke(it) as Boolean }
        val keepable = sorted.filterNot { FormatterFunction.negateEnabled.invoke(it) as Boolean }
        // One tick per keepable app, all unticked at first. The array is shared with the dialog's
        // listener and stored for confirmRaiseClick.
        val checked = BooleanArray(keepable.size)
        keepApps = keepable
        keepChecked = checked
        val message = if (fixed.isEmpty()) null
        else "Blocked at level ${level.level}: " + fixed.joinToString(", ") { FormatterFunction.summaryWithParens.invoke(it) as String } +
            if (keepable.isEmpty()) "" else "\n\nTick the apps you need to keep:"
        val builder = AlertDialog.Builder(this).setTitle("Raise to level ${level.level}: ${level.name}")
        // With nothing to keep, the dialog shows only a message.
        if (keepable.isEmpty()) {
            builder.setMessage(message ?: "Nothing on this phone is blocked at this level.")
        } else {
            // An AlertDialog shows a message instead of a list when both are set. So with a tick
            // list, the text moves into the title.
            if (message != null) builder.setTitle("${level.name}: ${message}")
            builder.setMultiChoiceItems(
                keepable.map { FormatterFunction.summaryWithParens.invoke(it) as String }.toTypedArray(),
                checked, AdultMultiChoiceListener(checked, 0),
            )
        }
        // keepApps and keepChecked stay set after this dialog closes, for confirmRaiseClick to
        // read.
        builder.setPositiveButton("Raise", AdultDialogAction(this, level, 0))
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ---------------------------------------------------------------------
    // Dialog helpers
    // ---------------------------------------------------------------------

    private fun launchableApps(): ArrayList<Pair<String, String>> {
        // This finds every launcher activity. An app with several launcher activities is listed
        // once.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val seen = LinkedHashMap<String, String>()
        for (info in packageManager.queryIntentActivities(intent, 0)) {
            val pkg = info.activityInfo.packageName
            // This app itself is never offered.
            if (pkg == packageName) continue
            // For a package seen twice, the first label found is kept.
            if (!seen.containsKey(pkg)) seen[pkg] = info.loadLabel(packageManager).toString()
        }
        // Sorted by label without regard to case, using Locale.ROOT so the order does not depend
        // on the device language.
        return ArrayList(seen.map { Pair(it.key, it.value) }.sortedBy { it.second.lowercase(Locale.ROOT) })
    }

    private fun chooseExceptionToBlock(exceptions: List<Pair<String, String>>) {
        // The dialog's listener gets the same list, so a tapped index maps to the same app.
        AlertDialog.Builder(this)
            .setTitle("Block again")
            .setItems(exceptions.map { nameOf(it) }.toTypedArray(),
                AdultDialogClickListener(this, "Block again", "is blocked again.", exceptions))
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Opens the two time pickers, start then end; [callback] receives them as "HH:mm". */
    private fun pickWindow(start: String?, end: String?, callback: Function2<String, String, Any?>) {
        // A missing start defaults to 22:00 and a missing end to 06:00.
        val (h, m) = parseTime(start, 22)
        val (eh, em) = parseTime(end, 6)
        // The end is saved for the second picker, because the first picker's handler carries only
        // the start.
        pickEnd = Pair(eh, em)
        // Uses a 24-hour picker. Choosing the start opens the end picker through onStartTimeSet.
        TimePickerDialog(this, TimeSetHandler(h, m, this, callback), h, m, true).apply {
            setTitle("Start of the window")
        }.show()
    }

    private fun parseTime(text: String?, defaultHour: Int): Pair<Int, Int> {
        // Unreadable parts fall back: a bad hour becomes defaultHour and a bad minute becomes 0.
        // Out-of-range values are clamped. For example, "7:5" gives 7 and 5, "25:70" gives 23 and
        // 59, and null gives defaultHour and 0.
        val parts = text?.split(":")
        val h = parts?.getOrNull(0)?.trim()?.toIntOrNull() ?: defaultHour
        val m = parts?.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
        return Pair(h.coerceIn(0, 23), m.coerceIn(0, 59))
    }

    /** After a night window is picked: choose the apps that stay usable during the cut. */
    fun chooseNightApps(state: PolicyParser, start: String, end: String) {
        // Lists every launchable app, ticking the ones already allowed at night.
        val apps = launchableApps()
        @Suppress("UNCHECKED_CAST")
        val allowed = ((state.nightCut?.allowed as? List<Pair<String, String>>).orEmpty()).map { it.first }.toSet()
        val checked = BooleanArray(apps.size) { apps[it].first in allowed }
        nightWindow = Pair(start, end)
        nightChecked = checked
        // This map keeps the order of apps, and launchableApps gives unique packages. So entry i
        // lines up with checked[i] when onNightAppsChosen reads them by index.
        val items = LinkedHashMap<String, String>()
        for (app in apps) items[app.first] = app.second
        AlertDialog.Builder(this)
            .setTitle("Apps allowed from $start to $end")
            .setMultiChoiceItems(apps.map { it.second }.toTypedArray(), checked, AdultMultiChoiceListener(checked, 1))
            .setPositiveButton("Save", AdultDialogClickListener(this, start, end, items))
            .setNeutralButton("No apps", AdultDialogListener(apps, state, this))
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Returns the server call as a function. act runs it later on a worker thread.
     */
    private fun nightCutAction(start: String, end: String, allowed: Map<String, String>): Function1<ManagementApi, Policy?> =
        { api: ManagementApi -> api.setNightCut(start, end, allowed) }

    /**
     * The OK listener is built from the input field, so it reads the text when pressed, not when
     * the dialog is built.
     */
    private fun promptText(title: String, hint: String, type: Int, ok: (EditText) -> DialogInterface.OnClickListener) {
        val input = EditText(this).apply {
            this.hint = hint
            setSingleLine(true)
            inputType = type
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton("OK", ok(input))
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun promptCode() = promptText("Code from the authenticator app", "123456", InputType.TYPE_CLASS_NUMBER) {
        PinDialogListener(this, it)
    }

    /** Asks before starting the night try-out; a running try-out can be ended from here too. */
    private fun promptNightTryOut() {
        // Any stored try-out kind counts as running, so this can also end a level try-out.
        val running = prefs().prefs.getString("try_out_kind", null) != null
        val builder = AlertDialog.Builder(this)
        if (running) {
            builder.setTitle("End the try-out?")
                .setMessage("The settings go back to what they were before the try-out.")
                .setPositiveButton("End it", AdultPromptListener(this, 1))
        } else {
            builder.setTitle("Try the night internet cut?")
                .setMessage("The internet is cut tonight as it would be with a night cut, without changing your account.")
                .setPositiveButton("Try it", AdultPromptListener(this, 0))
        }
        builder.setNegativeButton("Cancel", null).show()
    }

    /**
     * When there is no clipboard service, nothing is copied, but the toast still says "Copied.".
     */
    private fun copy(label: String, text: String) {
        val clipboard = getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText(label, text))
        toast("Copied.")
    }

    // ---- widgets -------------------------------------------------------

    private fun button(text: String, listener: View.OnClickListener) = Button(this).apply {
        this.text = text
        setOnClickListener(listener)
        // Each button fills the width, with a 16-pixel gap above it.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 16 }
    }

    /**
     * Password fields hide their text. Other fields use the e-mail keyboard.
     */
    private fun field(hint: String, password: Boolean): EditText = EditText(this).apply {
        this.hint = hint
        setSingleLine(true)
        setTextColor(INK)
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }

    private fun heading(text: String) = TextView(this).apply {
        this.text = text; textSize = 24f; setTextColor(INK)
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text; textSize = 17f; setTextColor(INK)
        setPadding(0, 36, 0, 8)
    }

    private fun body(text: String) = TextView(this).apply {
        this.text = text; textSize = 15f; setLineSpacing(0f, 1.25f)
        setTextColor(MUTED); setPadding(0, 16, 0, 0)
    }

    private fun errorBox(text: String) = TextView(this).apply {
        this.text = text; textSize = 14f; setTextColor(STOP); setPadding(0, 16, 0, 0)
    }

    /**
     * Uses the long duration.
     */
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        private const val TAG = "DorraBex"
        // Raw pixels, not dp. Sides get half of this and top and bottom get the full value.
        private const val PAD = 64
        private val BG = Color.parseColor("#F5F7FA")
        private val INK = Color.parseColor("#14202E")
        private val MUTED = Color.parseColor("#5D6B7C")
        // These two are plain static fields so Java code can read them.
        @JvmField val STOP = Color.parseColor("#AA3333")
        @JvmField val OK = Color.parseColor("#1E7A46")

        @JvmStatic
        fun applyRootInsets(view: View, insets: WindowInsets): WindowInsets {
            // From API 30, the system bars and the display cutout are read through the typed
            // insets. Older versions use the deprecated system-window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                view.setPadding(PAD / 2 + bars.left, PAD + bars.top, PAD / 2 + bars.right, PAD + bars.bottom)
            } else {
                @Suppress("DEPRECATION")
                view.setPadding(PAD / 2 + insets.systemWindowInsetLeft, PAD + insets.systemWindowInsetTop,
                    PAD / 2 + insets.systemWindowInsetRight, PAD + insets.systemWindowInsetBottom)
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets
        }

        // ---- AdultButtonClickListener -------------------------------------------

        @JvmStatic fun onSignUpTapped(activity: AdultActivity, view: View) {
            // Switches to the create form on the Account tab and clears any old message.
            activity.creating = true
            activity.notice = null
            activity.tab = Tab.ACCOUNT
            activity.render(true)
        }

        @JvmStatic fun onScreenFilterEnabled(activity: AdultActivity, view: View) =
            activity.act("The screen filter is on.", FormatterFunction.screenFilterOp as Function1<ManagementApi, Policy?>)

        @JvmStatic fun onScreenFilterTestTapped(activity: AdultActivity, view: View) =
            activity.startActivity(Intent(activity, ScreenFilterTestActivity::class.java))

        /** The screen filter works through its accessibility service, switched on in Settings. */
        @JvmStatic fun onAccessibilitySettingsTapped(activity: AdultActivity, view: View) {
            // The protection service is updated before Settings opens, so the accessibility entry
            // can be switched on there.
            ProtectionManager.updateProtectionService(activity.applicationContext)
            activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        @JvmStatic fun onFilterTodayTapped(activity: AdultActivity, view: View) {
            val prefs = activity.prefs()
            // Shows today's counters from prefs. Nothing is fetched from the server.
            AlertDialog.Builder(activity)
                .setTitle("Screen filter today")
                .setMessage("Screens checked: ${prefs.screenFilterChecksToday()}\n" +
                    "Slow checks: ${prefs.screenFilterSlowToday()}\n" +
                    "Faces blurred: ${prefs.faceBlurCountToday()}")
                .setPositiveButton("OK", null)
                .show()
        }

        @JvmStatic fun onUpdateCheckTapped(activity: AdultActivity, view: View) {
            // Checked before the notice is set, so a running action's message is not replaced.
            // startTask checks busy again.
            if (activity.busy) return
            activity.notice = Pair("Checking for an update...", true)
            activity.render(true)
            activity.startTask("dorrabex-update-check") { AdultActivityTask(activity, 0).invoke() }
        }

        @JvmStatic fun onCreditsTapped(activity: AdultActivity, view: View) =
            activity.startActivity(Intent(activity, CreditsActivity::class.java))

        @JvmStatic fun onDetailsTapped(activity: AdultActivity, view: View) {
            activity.detailsOpen = !activity.detailsOpen
            activity.render(true)
        }

        @JvmStatic fun onFaceBlurTapped(activity: AdultActivity, view: View) {
            // The order matches the item labels, so index 0 ("Women") sends "women".
            val who = arrayListOf("women", "men", "both")
            AlertDialog.Builder(activity)
                .setTitle("Blur the faces of")
                .setItems(arrayOf("Women", "Men", "Both"), AdultListDialogListener(activity, who, "face-blur", 1))
                .setNegativeButton("Cancel", null)
                .show()
        }

        @JvmStatic fun onBlockAppTapped(activity: AdultActivity, view: View) {
            // The listener gets this list and a state read now, so the index tapped picks from the
            // same list.
            val apps = activity.launchableApps()
            AlertDialog.Builder(activity)
                .setTitle("Block an app")
                .setItems(apps.map { it.second }.toTypedArray(), AdultDialogListener(apps, activity, activity.state(), 2))
                .setNegativeButton("Cancel", null)
                .show()
        }

        @JvmStatic fun onHaveAccountTapped(activity: AdultActivity, view: View) {
            activity.creating = false
            activity.notice = null
            activity.render(true)
        }

        @JvmStatic fun onEmailConfirmedTapped(activity: AdultActivity, view: View) {
            // The button is disabled to stop a second tap. Any later render draws it enabled
            // again.
            view.isEnabled = false
            activity.startTask("dorrabex-finish-signup") { FinishSignUpTask(activity, false).invoke() }
        }

        @JvmStatic fun onTryOutTapped(activity: AdultActivity, view: View) = activity.promptNightTryOut()

        @JvmStatic fun onAccountTabTapped(activity: AdultActivity, view: View) {
            activity.tab = Tab.ACCOUNT
            activity.render(true)
        }

        /** While the update window is open, blocked apps can be updated from the app store. */
        @JvmStatic fun onAppStoreTapped(activity: AdultActivity, view: View) {
            // Looks up the store app's launcher intent. When the store is missing, a toast
            // explains that instead.
            val store = activity.packageManager.getLaunchIntentForPackage("com.android.vending")
            if (store == null) activity.toast("No app store was found on this phone.")
            else activity.startActivity(store)
        }

        @JvmStatic fun onCheckProtectionTapped(activity: AdultActivity, view: View) {
            if (activity.busy) return
            // The placeholder line shows at once. showChecks replaces it when the test ends.
            activity.checks = listOf("Checking...")
            activity.render(true)
            activity.startTask("dorrabex-filter-check") { AdultActivityTask(activity, 2).invoke() }
        }

        @JvmStatic fun onBlockCategoryTapped(activity: AdultActivity, view: View) {
            val state = activity.state()
            @Suppress("UNCHECKED_CAST")
            val categories = ArrayList(state.appCategories as List<Category>)
            // With no categories from the server yet, no dialog opens.
            if (categories.isEmpty()) {
                activity.toast("The server has sent no kinds of app yet. Press Check now.")
                return
            }
            AlertDialog.Builder(activity)
                .setTitle("Block a kind of app")
                .setItems(categories.map { it.name }.toTypedArray(),
                    AdultListDialogListener(categories, activity, state.blockedCategories, 4))
                .setNegativeButton("Cancel", null)
                .show()
        }

        @JvmStatic fun onCheckNowTapped(activity: AdultActivity, view: View) {
            // This is the same guard as in onUpdateCheckTapped, so a running action's notice is
            // not replaced.
            if (activity.busy) return
            activity.notice = Pair("Checking in...", true)
            activity.render(true)
            activity.startTask("dorrabex-adult-check") { AdultActivityTask(activity, 1).invoke() }
        }

        @JvmStatic fun onKioskTapped(activity: AdultActivity, view: View) =
            activity.startActivity(Intent(activity, KioskActivity::class.java))

        @JvmStatic fun onTabSelect(activity: AdultActivity, view: View) {
            // A view without a Tab tag changes nothing.
            activity.tab = view.tag as? Tab ?: return
            activity.render(true)
        }

        // ---- AdultStateClickListener -------------------------------------------

        @JvmStatic fun onAboutLevelClick(activity: AdultActivity, state: PolicyParser, view: View) {
            @Suppress("UNCHECKED_CAST")
            val level = (state.levels as List<Level>).firstOrNull { it.level == state.level }
            AlertDialog.Builder(activity)
                .setTitle("Level ${state.level}" + (level?.let { ": ${it.name}" } ?: ""))
                .setMessage((level?.summary ?: "") +
                    "\n\nChanges that lower protection wait ${state.waitHours} hours." +
                    (state.timeZone.takeIf { it.isNotBlank() }?.let { "\nTimes are in $it." } ?: ""))
                .setPositiveButton("OK", null)
                .show()
        }

        @JvmStatic fun onUsageAccessClick(activity: AdultActivity, state: PolicyParser, view: View) =
            activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))

        @JvmStatic fun onStateDetailsClick(activity: AdultActivity, state: PolicyParser, view: View) {
            AlertDialog.Builder(activity)
                .setTitle("In force on your account")
                .setMessage(activity.stateSummary(state))
                .setPositiveButton("OK", null)
                .show()
        }

        // Runs the same check-in as the Check now button.
        @JvmStatic fun onStateRefreshClick(activity: AdultActivity, state: PolicyParser, view: View) =
            onCheckNowTapped(activity, view)

        @JvmStatic fun onForgetLinkClick(activity: AdultActivity, state: PolicyParser, view: View) {
            // Only the stored credentials are removed here. The Account tab then shows the sign-in
            // form.
            activity.prefs().clearDeviceCredentials()
            activity.notice = null
            activity.tab = Tab.ACCOUNT
            activity.render(true)
        }

        @JvmStatic fun onStateShareClick(activity: AdultActivity, state: PolicyParser, view: View) {
            // Shares the same text the details dialog shows.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, activity.stateSummary(state))
            activity.startActivity(Intent.createChooser(send, "Share"))
        }

        @JvmStatic fun onSetNightCutClick(activity: AdultActivity, state: PolicyParser, view: View) {
            val night = state.nightCut
            // Both the start and the end picker are seeded from the current night cut, if there is
            // one.
            activity.pickWindow(night?.start, night?.end, PairingCallback(activity, state, 1) as Function2<String, String, Any?>)
        }

        @JvmStatic fun onChangeNightTimesClick(activity: AdultActivity, state: PolicyParser, view: View) {
            val night = state.nightCut
            activity.pickWindow(night?.start, night?.end, LookupFunction(1, activity) as Function2<String, String, Any?>)
        }

        // ---- AdultActionClickListener --------------------------------------

        @JvmStatic fun onChooseNightAppsTapped(activity: AdultActivity, start: String, end: String, view: View) =
            activity.chooseNightApps(activity.state(), start, end)

        @JvmStatic fun onSignInCodeTapped(activity: AdultActivity, challenge: String, code: EditText, view: View) {
            // The code is trimmed. An empty code only shows a message, and nothing is sent.
            val typed = code.text.toString().trim()
            if (typed.isEmpty()) {
                activity.notice = Pair("Type the code first.", false)
                activity.render(true)
                return
            }
            view.isEnabled = false
            activity.startTask("dorrabex-signin-code") { SignInSignUpTask(activity, typed, challenge, 0).invoke() }
        }

        @JvmStatic fun onSignInSubmitted(activity: AdultActivity, email: EditText, password: EditText, view: View) {
            // The e-mail is trimmed, but the password is used exactly as typed.
            val mail = email.text.toString().trim()
            val secret = password.text.toString()
            if (mail.isEmpty() || secret.isEmpty()) {
                activity.notice = Pair("Type your e-mail address and password first.", false)
                activity.render(true)
                return
            }
            view.isEnabled = false
            // A blank stored server address counts as none, and DEFAULT_SERVER is used.
            val server = activity.prefs().prefs.getString("server_url", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER
            activity.startTask("dorrabex-signin") { SignInOrTakeControlTask(activity, server, mail, secret, 0).invoke() }
        }

        @JvmStatic fun onAuthenticatorTapped(activity: AdultActivity, label: String?, button: Button, view: View) {
            // The button stays disabled until a later render rebuilds it.
            button.isEnabled = false
            button.text = "Starting..."
            activity.startTask("dorrabex-authenticator") { AdultActivityTask(activity, 4).invoke() }
        }

        @JvmStatic fun onApprovedSiteTapped(activity: AdultActivity, state: PolicyParser, site: String, view: View) {
            @Suppress("UNCHECKED_CAST")
            val sites = state.approvedSites as List<String>
            AlertDialog.Builder(activity)
                .setTitle("Remove $site?")
                .setMessage("It will be filtered like any other site again.")
                .setPositiveButton("Remove", AdultListDialogListener(sites.filter { it != site }, activity, sites, 2))
                .setNegativeButton("Cancel", null)
                .show()
        }

        @JvmStatic fun onAddSiteTapped(activity: AdultActivity, state: PolicyParser, field: EditText, view: View) {
            val site = field.text.toString().trim().lowercase(Locale.ROOT)
                .removePrefix("https://").removePrefix("http://").trimEnd('/')
            if (site.isEmpty()) {
                activity.notice = Pair("Type the site's address first.", false)
                activity.render(true)
                return
            }
            @Suppress("UNCHECKED_CAST")
            val sites = state.approvedSites as List<String>
            // A site already on the list is ignored without a message.
            if (site in sites) return
            activity.act("$site is on the approved list.", FilterTask(activity, sites + site) as Function1<ManagementApi, Policy?>)
        }

        // ---- AdultClickListener / AdultDialogAction ------------------------

        @JvmStatic fun onRaiseLevelClick(activity: AdultActivity, state: PolicyParser, level: Level, view: View) {
            @Suppress("UNCHECKED_CAST")
            val lines = ArrayList((state.levels as List<Level>).filter { it.level in (state.level + 1)..level.level }
                .map { "${it.level}. ${it.name}: ${it.summary}" })
            AlertDialog.Builder(activity)
                .setTitle("Raise to level ${level.level}: ${level.name}?")
                .setMessage("Lowering it again waits ${state.waitHours} hours.")
                .setPositiveButton("Raise", AdultDialogAction(activity, level, 0))
                .setNeutralButton("What changes", AdultListDialogListener(lines, activity, level, 0))
                .setNegativeButton("Cancel", null)
                .show()
        }

        @JvmStatic fun onTryLevelClick(activity: AdultActivity, state: PolicyParser, level: Level, view: View) {
            AlertDialog.Builder(activity)
                .setTitle("Try level ${level.level}: ${level.name}?")
                .setMessage("${level.summary}\n\nThe try-out can be ended at any time.")
                .setPositiveButton("Try it", AdultDialogAction(activity, level, 1))
                .setNegativeButton("Cancel", null)
                .show()
        }

        @JvmStatic fun confirmRaiseClick(activity: AdultActivity, level: Level, dialog: DialogInterface, which: Int) {
            // The keep data is read and cleared first, so it is used at most once.
            val apps = activity.keepApps
            val checked = activity.keepChecked
            activity.keepApps = null
            activity.keepChecked = null
            if (apps != null && checked != null) {
                // With no keepable apps, the plain raise is sent.
                if (apps.isEmpty()) {
                    activity.act("Level ${level.level} is on.", ApiFetchFunction(level.level) as Function1<ManagementApi, Policy?>)
                    return
                }
                val choices = LinkedHashMap<String, Boolean>()
                // Maps each package to its tick. For example, apps a and b with ticks true and
                // false give {a=true, b=false}.
                apps.forEachIndexed { i, app -> choices[app.pkg] = checked[i] }
                activity.act("Level ${level.level} is on.", FilterTask(level, choices, 4) as Function1<ManagementApi, Policy?>)
                return
            }
            // Without keep data, the level and the current state go to BackgroundTask on a worker
            // thread, under the usual busy guard.
            if (activity.busy) return
            activity.busy = true
            val state = activity.state()
            thread(name = "dorrabex-level-preview") { BackgroundTask(activity, level, state, 1).invoke() }
        }

        @JvmStatic fun confirmTryLevelClick(activity: AdultActivity, level: Level, dialog: DialogInterface, which: Int) =
            activity.act("Trying level ${level.level} (${level.name}).", FilterTask(activity, level, 1) as Function1<ManagementApi, Policy?>)

        // ---- AdultDialogClickListener ----------------------------------------

        @JvmStatic fun onExceptionToBlockChosen(activity: AdultActivity, title: String, items: List<*>, message: String, dialog: DialogInterface, which: Int) {
            // An index outside the list does nothing.
            val app = items.getOrNull(which) as? Pair<*, *> ?: return
            val pkg = app.first as String
            activity.act("${activity.nameOf(app)} $message", AdultApiRequest(pkg, 2) as Function1<ManagementApi, Policy?>)
        }

        @JvmStatic fun onNightAppsChosen(activity: AdultActivity, start: String, end: String, items: Map<*, *>, dialog: DialogInterface, which: Int) {
            val checked = activity.nightChecked ?: return
            val allowed = LinkedHashMap<String, String>()
            // Entry i is kept when checked[i] is set. An index past the end of the array counts as
            // unticked.
            items.entries.forEachIndexed { i, entry -> if (checked.getOrElse(i) { false }) allowed[entry.key as String] = entry.value as String }
            activity.act("The night cut is set from $start to $end.", activity.nightCutAction(start, end, allowed))
        }

        // ---- AdultTextChoiceListener -------------------------------------

        @JvmStatic fun onAuthenticatorEnterCode(activity: AdultActivity, secret: String, uri: String, dialog: DialogInterface, which: Int) =
            activity.promptCode()

        @JvmStatic fun onAuthenticatorOpenApp(activity: AdultActivity, secret: String, uri: String, dialog: DialogInterface, which: Int) =
            onTextOpenClick(activity, uri, null)

        @JvmStatic fun onAuthenticatorCopyKey(activity: AdultActivity, secret: String, uri: String, dialog: DialogInterface, which: Int) =
            activity.copy("Authenticator key", secret)

        // ---- AdultListDialogListener ------------------------------------

        @JvmStatic fun onWhatChangesClick(lines: ArrayList<*>, activity: AdultActivity, level: Level, dialog: DialogInterface, which: Int) {
            AlertDialog.Builder(activity)
                .setTitle("Up to level ${level.level}")
                .setMessage(if (lines.isEmpty()) level.summary else lines.joinToString("\n\n"))
                .setPositiveButton("OK", null)
                .show()
        }

        @JvmStatic fun onFaceBlurChosen(activity: AdultActivity, items: ArrayList<*>, purpose: String, dialog: DialogInterface, which: Int) {
            val who = items.getOrNull(which) as? String ?: return
            activity.act("Faces of $who are blurred.", AdultApiRequest(who, 3) as Function1<ManagementApi, Policy?>)
        }

        @JvmStatic fun onApprovedSiteRemoved(sites: List<*>, activity: AdultActivity, before: List<*>, dialog: DialogInterface, which: Int) {
            @Suppress("UNCHECKED_CAST")
            activity.act("The approved sites are saved.", FilterTask(activity, sites as List<String>) as Function1<ManagementApi, Policy?>)
        }

        @JvmStatic fun onCategoryAppsKept(activity: AdultActivity, category: Category, apps: List<*>, dialog: DialogInterface, which: Int) {
            // When there are no stored ticks, every app counts as unticked, and nothing is kept.
            val checked = activity.categoryAppChecked ?: BooleanArray(apps.size)
            activity.categoryAppChecked = null
            val keep = apps.filterIndexed { i, _ -> checked.getOrElse(i) { false } }.map { (it as Pair<*, *>).first as String }
            activity.act("${category.name} apps are blocked.", FilterTask(category, keep, 0) as Function1<ManagementApi, Policy?>)
        }

        @JvmStatic fun onCategoryChosen(categories: ArrayList<*>, activity: AdultActivity, blocked: List<*>, dialog: DialogInterface, which: Int) {
            // A category with no apps gets only a message. Otherwise its apps are listed with
            // ticks, which are stored for onCategoryAppsKept.
            val category = categories.getOrNull(which) as? Category ?: return
            @Suppress("UNCHECKED_CAST")
            val apps = category.apps as List<Pair<String, String>>
            val builder = AlertDialog.Builder(activity).setTitle("Block ${category.name}")
            if (apps.isEmpty()) {
                builder.setMessage(if (category.name in blocked) "Already blocked." else "Block every app of this kind?")
            } else {
                val checked = BooleanArray(apps.size)
                activity.categoryAppChecked = checked
                builder.setMultiChoiceItems(apps.map { activity.nameOf(it) }.toTypedArray(), checked, AdultMultiChoiceListener(checked, 1))
                    .setNeutralButton("Keep the ticked ones", AdultListDialogListener(activity, category, apps, 3))
            }
            // "Block all" appears in both cases and sends no list of apps to keep.
            builder.setPositiveButton("Block all", ConfirmClickListener(activity, category, 1))
                .setNegativeButton("Cancel", null)
                .show()
        }

        // ---- AdultDialogListener -------------------------------------------

        @JvmStatic fun onNightAppToAllowChosen(which: Int, state: PolicyParser, dialog: DialogInterface, activity: AdultActivity, apps: ArrayList<*>) {
            // Without a night cut, nothing happens.
            val night = state.nightCut ?: return
            val app = apps.getOrNull(which) as? Pair<*, *> ?: return
            val allowed = LinkedHashMap<String, String>()
            // The current list is copied in order. The chosen app is then added, or renamed if it
            // was already there.
            @Suppress("UNCHECKED_CAST")
            for (a in night.allowed as List<Pair<String, String>>) allowed[a.first] = a.second
            allowed[app.first as String] = activity.nameOf(app)
            activity.act("${activity.nameOf(app)} can be used at night.", activity.nightCutAction(night.start, night.end, allowed))
        }

        @JvmStatic fun onNoNightAppsChosen(which: Int, state: PolicyParser, dialog: DialogInterface, activity: AdultActivity, apps: ArrayList<*>) {
            // Uses the window saved by chooseNightApps. When none was saved, nothing is sent.
            val window = activity.nightWindow ?: return
            activity.act("The night cut is set from ${window.first} to ${window.second}.",
                activity.nightCutAction(window.first, window.second, emptyMap()))
        }

        @JvmStatic fun onAppToBlockChosen(which: Int, state: PolicyParser, dialog: DialogInterface, activity: AdultActivity, apps: ArrayList<*>) {
            val app = apps.getOrNull(which) as? Pair<*, *> ?: return
            val pkg = app.first as String
            val name = activity.nameOf(app)
            // Recorded before act, so the action runner can check afterwards that this app was
            // suspended.
            activity.verifyAfter = Pair(pkg, name)
            activity.act("$name is blocked.", AdultApiRequest(pkg, 1) as Function1<ManagementApi, Policy?>)
        }

        // ---- AdultMultiChoiceListener --------------------------------------

        @JvmStatic fun onItemChecked(checked: BooleanArray, dialog: DialogInterface, which: Int, isChecked: Boolean) {
            // Writes into the array that the dialog was given, which its confirm handler reads
            // later.
            checked[which] = isChecked
        }

        @JvmStatic fun onOptionChecked(checked: BooleanArray, dialog: DialogInterface, which: Int, isChecked: Boolean) {
            checked[which] = isChecked
        }

        // ---- AdultPrefsClickListener ---------------------------------------

        @JvmStatic fun onSendReportClick(prefs: AppPrefs, activity: AdultActivity, view: View) {
            if (activity.busy) return
            activity.busy = true
            // The report runs on its own thread. It sets busy itself because it does not go
            // through act.
            thread(name = "dorrabex-adult-report") {
                activity.notice = try {
                    activity.syncAndApply("report")
                    Pair("The report is sent.", true)
                } catch (e: Throwable) {
                    Log.w(TAG, "Report failed", e)
                    Pair(activity.explain(e), false)
                }
                // UiNoticeRunnable code 0 clears busy and forces a render on the UI thread.
                activity.runOnUiThread(app.policy.UiNoticeRunnable(activity, 0))
            }
        }

        @JvmStatic fun onDismissErrorClick(prefs: AppPrefs, activity: AdultActivity, view: View) {
            // Clears the stored error, so the next render drops the error box.
            prefs.setLastError(null)
            activity.render(true)
        }

        // ---- AdultPromptListener -------------------------------------------

        @JvmStatic fun onNightTryOutConfirmed(activity: AdultActivity, dialog: DialogInterface, which: Int) =
            activity.act("The night cut try-out has started.", TryOutAction(activity, 0) as Function1<ManagementApi, Policy?>)

        @JvmStatic fun onTryOutEndConfirmed(activity: AdultActivity, dialog: DialogInterface, which: Int) =
            activity.act("The try-out has ended.", TryOutAction(activity, 1) as Function1<ManagementApi, Policy?>)

        // ---- AdultStringClickListener --------------------------------------

        @JvmStatic fun onTextOpenClick(activity: AdultActivity, text: String, view: View?) {
            try {
                // Any failure, such as no app that can handle the URI, becomes a toast.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(text)))
            } catch (e: Exception) {
                activity.toast("No app on this phone can open this. Copy the key instead.")
            }
        }

        @JvmStatic fun onTextCopyClick(activity: AdultActivity, text: String, view: View) = activity.copy("Text", text)

        @JvmStatic fun onRemoveNightAppClick(activity: AdultActivity, text: String, view: View) =
            activity.act("${activity.nameOf(Pair(text, null))} is no longer allowed at night.", AdultApiRequest(text, 4) as Function1<ManagementApi, Policy?>)

        // ---- AdultViewClickListener / PinDialogListener --------------------

        @JvmStatic fun onKeyHolderTapped(activity: AdultActivity, holder: KeyHolder?, view: View) =
            activity.promptText("Key holder's e-mail", "name@example.org",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) { PinDialogListener(it, activity) }

        @JvmStatic fun onResendInvitationClick(activity: AdultActivity, holder: KeyHolder?, view: View) =
            activity.act("The invitation was sent again.", FormatterFunction.resendKeyHolder as Function1<ManagementApi, Policy?>)

        @JvmStatic fun onKeyHolderEmailConfirmed(input: EditText, activity: AdultActivity, dialog: DialogInterface, which: Int) {
            // The address is only trimmed and checked for emptiness before it is sent.
            val email = input.text.toString().trim()
            if (email.isEmpty()) {
                activity.notice = Pair("Type the key holder's e-mail address first.", false)
                activity.render(true)
                return
            }
            activity.act("An invitation was sent to $email.", AdultApiRequest(email, 0) as Function1<ManagementApi, Policy?>)
        }

        @JvmStatic fun onAuthenticatorCodeConfirmed(input: EditText, activity: AdultActivity, dialog: DialogInterface, which: Int) {
            // An empty code shows a message, and nothing is sent.
            val code = input.text.toString().trim()
            if (code.isEmpty()) {
                activity.notice = Pair("Type the code first.", false)
                activity.render(true)
                return
            }
            activity.startTask("dorrabex-authenticator-confirm") { ConfirmLinkAction(activity, code, 0).invoke() }
        }

        // ---- TimeSetHandler ------------------------------------------------

        @JvmStatic fun onStartTimeSet(hour: Int, minute: Int, activity: AdultActivity, callback: Function2<*, *, *>, view: TimePicker, selectedHour: Int, selectedMinute: Int) {
            // The end picker is seeded from pickEnd, or 06:00. The handler built here carries the
            // chosen start on.
            val (eh, em) = activity.pickEnd ?: Pair(6, 0)
            TimePickerDialog(activity, TimeSetHandler(activity, selectedHour, selectedMinute, callback), eh, em, true).apply {
                setTitle("End of the window")
            }.show()
        }

        @JvmStatic fun onEndTimeSet(hour: Int, minute: Int, activity: AdultActivity, callback: Function2<*, *, *>, view: TimePicker, selectedHour: Int, selectedMinute: Int) {
            // Zero-padded with Locale.ROOT. For example, 7 and 5 give "07:05" whatever the phone's
            // language.
            val start = String.format(Locale.ROOT, "%02d:%02d", hour, minute)
            val end = String.format(Locale.ROOT, "%02d:%02d", selectedHour, selectedMinute)
            @Suppress("UNCHECKED_CAST")
            (callback as Function2<String, String, Any?>).invoke(start, end)
        }

        // ---- ActivityActionClickListener -----------------------------------

        @JvmStatic fun onAllowNightAppTapped(activity: AdultActivity, night: NightWindow, view: View) {
            @Suppress("UNCHECKED_CAST")
            val allowed = (night.allowed as List<Pair<String, String>>).map { it.first }.toSet()
            val apps = ArrayList(activity.launchableApps().filter { it.first !in allowed })
            AlertDialog.Builder(activity)
                .setTitle("Allow at night")
                .setItems(apps.map { it.second }.toTypedArray(), AdultDialogListener(apps, activity, activity.state(), 0))
                .setNegativeButton("Cancel", null)
                .show()
        }

        @JvmStatic fun onTabTapped(activity: AdultActivity, tab: Tab, view: View) {
            activity.tab = tab
            activity.render(true)
        }

        @JvmStatic fun onHomeTabClick(activity: AdultActivity, state: PolicyParser, view: View) {
            activity.tab = Tab.HOME
            activity.render(true)
        }

        @JvmStatic fun onLaunchAppClick(activity: AdultActivity, launch: Intent, view: View) = activity.startActivity(launch)

        @JvmStatic fun onUpdateWindowTapped(activity: AdultActivity, window: UpdateWindow, view: View) {
            // State is re-read at tap time, and open is judged against the estimated server time.
            // An open window is closed, otherwise one is opened.
            if (window.until > activity.state().estimatedServerTime) {
                activity.act("The update window is closed.", FormatterFunction.closeUpdateWindow as Function1<ManagementApi, Policy?>)
            } else {
                activity.act("The update window is open for ${window.minutes} minutes.", FormatterFunction.updateWindowOp as Function1<ManagementApi, Policy?>)
            }
        }

        // ---- ClickDispatcher -----------------------------------------------

        @JvmStatic fun onAccountFormSubmit(activity: AdultActivity, email: EditText, password: EditText, again: EditText, view: View) {
            val mail = email.text.toString().trim()
            val secret = password.text.toString()
            // Checks run in order and only the first problem is shown. For example, "a@b" with a
            // 7-character password gets the password-length message.
            val problem = when {
                mail.isEmpty() || !mail.contains('@') -> "Type your e-mail address first."
                secret.length < 8 -> "The password needs at least 8 characters."
                secret != again.text.toString() -> "The two passwords are not the same."
                else -> null
            }
            if (problem != null) {
                activity.notice = Pair(problem, false)
                activity.render(true)
                return
            }
            view.isEnabled = false
            // The same task class with kind 0 sends the sign-in code.
            activity.startTask("dorrabex-signup") { SignInSignUpTask(activity, mail, secret, 1).invoke() }
        }

        /** Opens a site in the browser, to see for oneself whether the filter stops it. */
        @JvmStatic fun onFilterTestSiteClick(activity: AdultActivity, host: String, label: String, state: PolicyParser, view: View) =
            onTextOpenClick(activity, "https://$host/", view)

        @JvmStatic fun onPickNightWindowClick(activity: AdultActivity, start: String, night: NightWindow, end: String, view: View) =
            activity.pickWindow(start, end, LookupFunction(1, activity) as Function2<String, String, Any?>)

        // ---- ConfirmClickListener ------------------------------------------

        @JvmStatic fun copyBackupCodes(activity: AdultActivity, codes: String, dialog: DialogInterface, which: Int) =
            activity.copy("Backup codes", codes)

        @JvmStatic fun onBlockAllCategoryClick(activity: AdultActivity, category: Category, dialog: DialogInterface, which: Int) {
            // Old ticks are dropped, so a later keep cannot reuse them.
            activity.categoryAppChecked = null
            activity.act("${category.name} apps are blocked.", FilterTask(category, null, 0) as Function1<ManagementApi, Policy?>)
        }

        /** A site that the family filter is expected to block (the self-test asks for it too). */
        const val FILTER_TEST_HOST = "nudity.testcategory.com"

        /** Used before a server address has been stored (sign-in and sign-up alike). */
        const val DEFAULT_SERVER = "https://api.example"
    }

    /**
     * Shared by the details dialog and the share intent. Empty lists show as "none".
     */
    private fun stateSummary(state: PolicyParser): String {
        @Suppress("UNCHECKED_CAST")
        val blocked = (state.blockedApps as List<Pair<String, String>>).map { nameOf(it) }
        val night = state.nightCut
        return listOf(
            "Level: ${state.level}",
            "Blocked apps: " + (blocked.joinToString(", ").ifEmpty { "none" }),
            "Blocked kinds of app: " + ((state.blockedCategories as List<*>).joinToString(", ").ifEmpty { "none" }),
            "Approved sites: " + ((state.approvedSites as List<*>).joinToString(", ").ifEmpty { "none" }),
            "Night cut: " + (night?.let { "${it.start} to ${it.end}" } ?: "off"),
            "Waiting changes: ${(state.pending as List<*>).size}",
        ).joinToString("\n")
    }
}
