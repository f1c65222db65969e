/*
 * Draws the phone's setup and registration screen and keeps it current. Each resume checks the
 * stored credentials and either hands off to AdultActivity or rebuilds the view tree through
 * render, which picks a status layout or an enrolment form. Registration, manual check-ins and one
 * background sync per resume each run on their own thread and post results back with
 * runOnUiThread. The shared busy flag keeps two network actions from overlapping, and render skips
 * a rebuild while it is set. The shape string lets a finished sync decide between a full redraw
 * and a text-only update.
 */
package com.dorrabex.dpc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import org.json.JSONObject

import kotlin.concurrent.thread

import app.policy.DevicePolicyApplier
import app.policy.AppPrefs
import app.policy.CheckInUpdater
import app.policy.StatusButtonListener
import app.policy.StatusCallback
import app.policy.StatusClickListener
import app.policy.WindowInsetsPadding

/**
 * Shows whether this phone is set up and registered with the parent app, and
 * lets a parent register it by scanning the parent app's code or typing it in.
 */
class StatusActivity : Activity() {

    /** True while a registration or a check-in is running. Stops a second tap. */
    var busy = false

    /** Set once a sync has been started for this screen; cleared on resume. */
    private var checkedIn = false

    /** The status text, so a background check-in can update it in place. */
    var statusView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // root must be assigned here, before any render call, because it is lateinit and every
        // render step adds views to it.
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            setOnApplyWindowInsetsListener(WindowInsetsPadding(2))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(BG)
            // The column fills the width and grows in height, which lets the ScrollView scroll it.
            addView(root, MATCH_PARENT, WRAP_CONTENT)
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets the enrol form read extras from the newest launch,
        // since it reads them from intent rather than from a parameter.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        val prefs = createDeviceProtectedStorageContext()
            .getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
        // An "adult" edition, or missing credentials with no enrolment code waiting from setup or
        // the launch, send the user to AdultActivity and end this screen; a family phone stays for
        // its enrol form or orphan notice.
        if ((prefs.getString("device_id", null) == null ||
            prefs.getString("device_secret", null) == null) &&
            prefs.getString("pending_token", null) == null && intent?.getStringExtra(EXTRA_TOKEN) == null ||
            prefs.getString("edition", null) == "adult"
        ) {
            startActivity(Intent(this, AdultActivity::class.java))
            finish()
            return
        }
        // Clearing checkedIn allows exactly one background sync for each time the screen comes to
        // the front.
        checkedIn = false
        // Forced so that a resume redraws even if a registration or check-in thread is still
        // marked busy.
        render(force = true)
    }

    fun render(force: Boolean = false) {
        // A running registration or check-in is not interrupted unless forced.
        if (busy && !force) return

        root.removeAllViews()
        // Cleared so a sync that finishes later does not write into a view that was just removed.
        statusView = null

        val prefs = AppPrefs(this)
        val manager = DevicePolicyApplier(this)
        val newShape = shapeOf(prefs)
        // Recorded before drawing, so refreshInBackground can compare the state after its sync
        // with the state this layout was built from.
        shape = newShape

        root.addView(heading(getString(R.string.app_name)))

        if (prefs.hasDeviceCredentials() && !prefs.isOrphaned()) {
            renderStatus(prefs, manager)
        } else {
            if (prefs.isOrphaned()) renderOrphanNotice()
            renderEnrolForm(prefs, manager)
        }

        root.addView(TextView(this).apply {
            text = getString(R.string.invisible_disguised)
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(MUTED)
            setPadding(0, 56, 0, 0)
        })

        // Bring the status up to date in the background.
        if (prefs.hasDeviceCredentials()) refreshInBackground(prefs, manager)
    }

    // ---------------------------------------------------------------------
    // Not set up yet
    // ---------------------------------------------------------------------

    private fun renderEnrolForm(prefs: AppPrefs, manager: DevicePolicyApplier) {
        root.addView(
            body(
                if (manager.isDeviceOwner())
                    "This device is managed but has not been registered with a server yet.\n\nEnter the details from the parent app to finish setting it up."
                else
                    "This device is not managed yet.\n\nSetting up by scanning a code is the usual route. These fields are here for when that has not worked."
            )
        )

        // Launch extras take priority over saved values, which take priority over an empty field.
        val provisioningUrl = intent?.getStringExtra(EXTRA_SERVER_URL)
        val provisioningToken = intent?.getStringExtra(EXTRA_TOKEN)

        val server = field(
            hint = "https://dorrabex.example.org",
            value = provisioningUrl ?: prefs.prefs.getString("server_url", null) ?: "",
            password = false,
        )
        val token = field(
            hint = "Enrolment code",
            value = provisioningToken ?: prefs.prefs.getString("pending_token", null) ?: "",
            password = false,
        )

        root.addView(Button(this).apply {
            text = "Scan the code"
            setOnClickListener(StatusClickListener(this@StatusActivity, 0))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 24 })

        root.addView(TextView(this).apply {
            text = "Point the camera at the code in the parent app, or fill the two boxes in by hand."
            textSize = 13f
            setTextColor(MUTED)
            setPadding(0, 10, 0, 0)
        })

        root.addView(label("Server address"))
        root.addView(server)
        root.addView(label("Enrolment code"))
        root.addView(token)

        val error = TextView(this).apply {
            textSize = 14f
            setTextColor(STOP)
            setPadding(0, 20, 0, 0)
            visibility = View.GONE
            val last = prefs.prefs.getString("last_error", null)
            if (last != null) { text = last; visibility = View.VISIBLE }
        }
        root.addView(error)

        val enrol = Button(this).apply {
            text = "Register this device"
            setOnClickListener(StatusButtonListener(this@StatusActivity, server, token, error, this))
        }
        root.addView(enrol, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = PAD / 2 })

        // Values handed in by the launching intent are registered straight away, once.
        if (!provisioningUrl.isNullOrBlank() && !provisioningToken.isNullOrBlank()) {
            Log.i(TAG, "Registering from intent extras")
            // The extras are removed before submitting so that a later render of this form does
            // not register a second time with the same values.
            intent.removeExtra(EXTRA_SERVER_URL)
            intent.removeExtra(EXTRA_TOKEN)
            // Passing the enrol button means submit disables it and changes its label exactly as a
            // manual tap would.
            submit(provisioningUrl, provisioningToken, error, enrol)
        }
    }

    // ---------------------------------------------------------------------
    // Set up
    // ---------------------------------------------------------------------

    private fun renderStatus(prefs: AppPrefs, manager: DevicePolicyApplier) {
        val status = body(statusLines(prefs, manager))
        statusView = status
        root.addView(status)

        prefs.prefs.getString("last_error", null)?.let { root.addView(errorBox(it)) }

        // The same check-in as the one run in the background, on request.
        checkInButton(prefs, manager)

        // Only adds anything when the app is not device owner.
        offerToTakeControl(manager)
    }

    // ---------------------------------------------------------------------
    // Shared
    // ---------------------------------------------------------------------

    private fun scanEnrolmentCode() {
        // Restricting the scanner to QR codes stops it from returning other barcode types seen in
        // the frame.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        // The try covers failures thrown while obtaining the client or starting the scan; failures
        // reported later arrive in the failure listener.
        try {
            GmsBarcodeScanning.getClient(this, options)
                .startScan()
                .addOnSuccessListener { useScanned(it.rawValue) }
                .addOnFailureListener { error ->
                    Log.w(TAG, "Could not scan", error)
                    toast("The camera could not be opened. Type the two values in instead.")
                }
                .addOnCanceledListener(StatusCallback())
        } catch (error: Throwable) {
            Log.w(TAG, "Scanning is not available on this phone", error)
            toast("Scanning is not available on this phone. Type the two values in instead.")
        }
    }

    fun useScanned(raw: String?) {
        if (raw.isNullOrBlank()) {
            toast("Nothing was read from that code.")
            return
        }
        // Strip surrounding whitespace and a leading byte-order mark before parsing.
        val cleaned = raw.trim().removePrefix("\uFEFF")
        Log.i(TAG, "Scanned ${cleaned.length} characters")
        val json = try { JSONObject(cleaned) } catch (error: Exception) {
            // Only the first 24 characters are shown, so a long non-JSON payload does not fill the
            // toast.
            toast("That code is not a setup code. It begins: ${cleaned.take(24)}")
            return
        }
        // Search by candidate key names, at any depth, rather than trusting exact keys.
        Log.i(TAG, "Scanned code contains: ${json.keys().asSequence().joinToString()}")
        // The short key is tried first at each level, and the first non-blank match found wins.
        val url = findValue(json, listOf("u", "server_url", "serverUrl"))
        val token = findValue(json, listOf("t", "enrollment_token", "enrollmentToken", "token"))
        if (url.isNullOrBlank() || token.isNullOrBlank()) {
            toast("That code has no address and enrolment code in it. It contains: ${json.keys().asSequence().joinToString()}")
            return
        }
        if (!url.startsWith("https://", ignoreCase = true)) {
            toast("That code points somewhere insecure and was ignored.")
            return
        }
        val prefs = createDeviceProtectedStorageContext()
            .getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
        // Saving to the preferences rather than starting registration means the values only appear
        // in the fields on the next draw, and the parent still has to tap register.
        prefs.edit().putString("server_url", url).apply()
        prefs.edit().putString("pending_token", token).apply()
        toast("Code read. Check the details, then register.")
        // Not forced, so if a registration is running the saved values are held until the next
        // full render.
        render()
    }

    /**
     * Search a nested JSON object for any of the candidate key names.
     *
     * Bounded by depth so a hostile document cannot hang the scan handler.
     */
    private fun findValue(root: JSONObject, names: List<String>, depth: Int = 0): String? {
        // Levels 0 to 4 are searched, five in all; anything nested deeper counts as not found.
        if (depth > 4) return null
        for (name in names) {
            // optString returns an empty string for a missing key, which the blank check treats as
            // no match.
            val value = root.optString(name)
            if (value.isNotBlank()) return value
        }
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Only nested objects are searched; arrays and plain values are skipped.
            val child = root.optJSONObject(key) ?: continue
            // Depth-first: the first nested object that yields a match ends the search, so the
            // order of keys decides between two nested matches.
            findValue(child, names, depth + 1)?.let { return it }
        }
        return null
    }

    /**
     * Sums up what decides the layout of this screen, so that a change can be
     * noticed and the screen redrawn.
     */
    fun shapeOf(prefs: AppPrefs): String = listOf(
        prefs.hasDeviceCredentials().toString(),
        prefs.isOrphaned().toString(),
        prefs.prefs.getString("current_stage", "setup") ?: "setup",
        DevicePolicyApplier(this).isDeviceOwner().toString(),
    ).joinToString("/")

    private fun submit(serverUrl: String, token: String, error: TextView, button: Button) {
        // Shared with the check-in button, so a registration cannot start while a check-in is
        // running or while another registration is still in progress.
        if (busy) return
        busy = true
        button.isEnabled = false
        button.text = "Registering..."
        error.visibility = View.GONE

        // Off the main thread.
        thread(name = "dorrabex-manual-enrol") {
            // runCatching catches every Throwable from register, so any failure, not only network
            // errors, ends up in the error text.
            val failure = runCatching { DevicePolicyApplier(this).register(serverUrl, token) }.exceptionOrNull()
            runOnUiThread {
                busy = false
                if (failure == null) {
                    // On success the whole screen is rebuilt, so the form is replaced by the
                    // status layout when credentials now exist.
                    render(force = true)
                } else {
                    button.isEnabled = true
                    button.text = "Register this device"
                    // A failure without a message falls back to the generic sentence.
                    error.text = failure.message ?: "The device could not be registered."
                    error.visibility = View.VISIBLE
                }
            }
        }
    }

    fun statusLines(prefs: AppPrefs, manager: DevicePolicyApplier): String {
        return buildList {
            // The fallback is given both as the default and after the elvis operator, so a stored
            // null also shows "This device".
            val name = prefs.prefs.getString("child_name", "This device")
            add("Device: ${name ?: "This device"}")

            if (manager.isDeviceOwner()) {
                add("In control of this phone: yes")
            } else {
                add("In control of this phone: NO — no settings are being enforced.\nThis can be put right below, without erasing anything.")
            }
            // Added without any check, so callers are expected to call this only for a registered
            // phone.
            add("Registered with the parent app: yes")

            val lastSync = prefs.prefs.getLong("last_sync", 0)
            if (lastSync > 0) {
                // Integer division rounds down: a sync 150,000 ms ago shows as 2 minutes, and one
                // under 60 seconds ago shows as 0.
                val minutesAgo = (System.currentTimeMillis() - lastSync) / 60_000
                add("Last checked: $minutesAgo minute(s) ago")
            } else {
                add("Last checked: not yet")
            }
        }.joinToString("\n")
    }

    // ---- widgets -------------------------------------------------------

    private fun checkInButton(prefs: AppPrefs, manager: DevicePolicyApplier) {
        val result = TextView(this).apply {
            textSize = 14f
            setLineSpacing(0f, 1.25f)
            setPadding(0, 14, 0, 0)
            visibility = View.GONE
        }
        val button = Button(this).apply {
            text = "Check in now"
            setOnClickListener(StatusButtonListener(manager, prefs, this, result, this@StatusActivity))
        }
        root.addView(button, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 24 })
        root.addView(result)
    }

    /** A one-line text box; [password] hides what is typed. */
    private fun field(hint: String, value: String, password: Boolean): EditText = EditText(this).apply {
        this.hint = hint
        setText(value)
        // Single-line mode stops Enter from adding a newline to a URL or code.
        setSingleLine(true)
        setTextColor(INK)
        // The URI variation gives a keyboard suited to typing an address; both callers here pass
        // false.
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
    }

    private fun renderOrphanNotice() {
        root.addView(TextView(this).apply {
            text = "This device is no longer listed in the parent app"
            textSize = 18f
            setTextColor(STOP)
            setPadding(0, 24, 0, 0)
        })
        root.addView(body(
            "The settings on this phone are still in force and have not changed. " +
                "What is missing is the connection to the parent app, so it cannot " +
                "be given a new level or handed back.\n\n" +
                "To put it right: open the parent app, create a setup code, and scan " +
                "it below. Nothing on this phone is erased and the current level " +
                "stays until a parent changes it."
        ))
    }

    /**
     * Offers to take control of this phone where Android 11 or later allows it
     * without a computer. Nothing happens until a person taps.
     */
    private fun offerToTakeControl(manager: DevicePolicyApplier) {
        // Nothing is drawn for a device-owner phone.
        if (manager.isDeviceOwner()) return

        // API level 30 is Android 11, the version the KDoc names as the lowest that can do this
        // without a computer.
        val canTakeControlHere = Build.VERSION.SDK_INT >= 30
        root.addView(body(
            if (!canTakeControlHere) {
                "No settings are being enforced, because this phone has not given " +
                    "SightLock control of itself.\n\nPutting that right on this phone " +
                    "needs a computer — it runs a version of Android too old for the " +
                    "simpler route. The parent app has the instructions."
            } else {
                "No settings are being enforced, because this phone has not given " +
                    "SightLock control of itself.\n\nThis can be put right here, in " +
                    "about three minutes, without erasing anything."
            }
        ))

        if (canTakeControlHere) {
            root.addView(Button(this).apply {
                text = "Give SightLock control"
                // Only the button starts the hand-over; drawing this section changes nothing on its
                // own.
                setOnClickListener(StatusClickListener(this@StatusActivity, 1))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 24 })
        }
    }

    private fun refreshInBackground(prefs: AppPrefs, manager: DevicePolicyApplier) {
        // The flag stops the render that this method may trigger from starting another sync, so
        // one resume leads to at most one background sync.
        if (checkedIn) return
        checkedIn = true
        thread(name = "dorrabex-status-sync") {
            // Failures are ignored here; the status text then just shows the last stored sync
            // time.
            runCatching { manager.syncNow(prefs) }
            runOnUiThread {
                // For example, a shape of "true/false/setup/false" turning into
                // "true/false/setup/true" means control was gained, so the whole layout is rebuilt
                // rather than only the text.
                if (shapeOf(prefs) != shape) {
                    // Not forced, so if a manual action is busy the redraw is skipped and the old
                    // layout stays until that action or a resume redraws it.
                    render()
                } else {
                    statusView?.text = statusLines(prefs, manager)
                }
            }
        }
    }

    private fun heading(text: String) = TextView(this).apply {
        this.text = text; textSize = 24f; setTextColor(INK)
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text; textSize = 14f; setTextColor(INK)
        setPadding(0, 28, 0, 8)
    }

    private fun body(text: String) = TextView(this).apply {
        this.text = text; textSize = 16f; setLineSpacing(0f, 1.3f)
        setTextColor(MUTED); setPadding(0, 28, 0, 0)
    }

    private fun errorBox(text: String) = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTextColor(STOP)
        setPadding(0, 24, 0, 0)
    }

    /**
     * LENGTH_LONG is used for every message, since several tell the user what to do next.
     */
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        private const val TAG = "DorraBex"

        // These keys are the same strings as the saved-preference keys, but they are read from the
        // launch intent here.
        private const val EXTRA_SERVER_URL = "server_url"
        private const val EXTRA_TOKEN = "enrollment_token"

        private const val PROVISIONING_EXTRAS = "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE"

        // Half of this, 32 pixels, is the top margin above the register button.
        private const val PAD = 64
        private val BG = Color.parseColor("#F5F7FA")
        private val INK = Color.parseColor("#14202E")
        private val MUTED = Color.parseColor("#5D6B7C")
        // @JvmField exposes these two colours as plain static fields to Java callers.
        @JvmField val STOP = Color.parseColor("#AA3333")
        @JvmField val OK = Color.parseColor("#1E7A46")

        @JvmStatic
        fun onSubmitClick(activity: StatusActivity, server: EditText, token: EditText, error: TextView, button: Button, view: View) =
            activity.submit(server.text.toString(), token.text.toString(), error, button)

        @JvmStatic
        fun onCheckInClick(activity: StatusActivity, button: Button, result: TextView, prefs: AppPrefs, manager: DevicePolicyApplier, view: View) {
            // Checks the busy flag shared with submit, so this button does nothing while a
            // registration is running.
            if (activity.busy) return
            activity.busy = true
            button.isEnabled = false
            button.text = "Checking..."
            result.text = "Asking the parent app..."
            result.setTextColor(MUTED)
            result.visibility = View.VISIBLE
            thread(name = "dorrabex-manual-sync") {
                // The sync runs on the prefs and manager from the render that built this
                // button, not fresh instances.
                val failure = runCatching { manager.syncNow(prefs) }.exceptionOrNull()
                activity.runOnUiThread(CheckInUpdater(activity, button, result,
                    if (failure == null) Pair(true, "Up to date.") else Pair(false, "The parent app could not be reached."),
                    prefs, manager))
            }
        }

        @JvmStatic
        fun onScanClick(activity: StatusActivity, view: View) = activity.scanEnrolmentCode()

        @JvmStatic
        fun onTakeControlClick(activity: StatusActivity, view: View) =
            activity.startActivity(Intent(activity, TakeControlActivity::class.java))

        @JvmStatic
        fun onScanCanceled() {}
    }

    /**
     * Filled in onCreate; any render before that throws UninitializedPropertyAccessException.
     */
    private lateinit var root: LinearLayout

    /** The arrangement this screen last drew, as made by [shapeOf]. */
    var shape: String? = null
}
