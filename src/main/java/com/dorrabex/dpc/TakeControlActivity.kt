/*
 * The screen where this phone gives the app device-owner control over its own Wireless debugging,
 * without a computer: first a warning step, then the pairing steps with a code field, "Take control
 * now" and "Pair by scanning". It is drawn in code from the take_control_ok, take_control_message
 * and adb_paired preferences; the attempts run on worker threads and report back on the UI thread.
 */
package com.dorrabex.dpc

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import kotlin.concurrent.thread

import app.policy.BackgroundTask
import app.policy.SignInOrTakeControlTask
import app.policy.TakeControlButtonListener
import app.policy.TakeControlClickListener
import app.work.impl.PairingNotice

class TakeControlActivity : Activity() {

    @JvmField
    var working = false

    /**
     * Becomes true once the account warning has been confirmed. It is not saved, so a new instance
     * of this screen starts again at the warning unless the phone is paired or a message is
     * stored.
     */
    private var onThisPhone = false

    private lateinit var root: LinearLayout

    /**
     * Only the empty container is built here. render runs from onResume, so the preferences are
     * read again each time the screen comes back, for example after Settings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            setPadding(PAD, PAD, PAD, PAD)
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(BG)
            addView(root, MATCH_PARENT, WRAP_CONTENT)
        })
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    fun render() {
        // The screen is not rebuilt during a running attempt, so the status line and button it
        // reports to stay on screen.
        if (working) return
        root.removeAllViews()
        // The preferences are read from device-protected storage rather than the default
        // credential-protected storage.
        val prefs = createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
        val paired = prefs.getBoolean("adb_paired", false)
        root.addView(text("Give this app control", 24f, INK))

        val dpm = getSystemService(DevicePolicyManager::class.java)
        // Once the app is device owner, only the success text and a way back are shown, and any
        // stored message is ignored.
        if (dpm != null && dpm.isDeviceOwnerApp(packageName)) {
            root.addView(text("This phone is under the app's control. Wireless debugging can be switched off again.", 16f, OK))
            addButton("Back to the app") { statusScreen() }
            return
        }

        val message = prefs.getString("take_control_message", null)
        if (message != null) {
            // The message is green only when take_control_ok is true. Because that flag defaults
            // to false, a message with no flag is shown in red.
            root.addView(text(message, 15f, if (prefs.getBoolean("take_control_ok", false)) OK else STOP))
        }

        // The warning step shows only while all three conditions hold. After a failed attempt a
        // message is stored, so reopening the screen goes straight to the pairing steps.
        if (!onThisPhone && !paired && message == null) {
            root.addView(text(
                "This is done on this phone, over its own Wireless debugging, in about three minutes. " +
                    "Nothing is erased.", 16f, MUTED))
            val warning = text(
                "Before you go on: every account has to be removed from this phone first (Google, " +
                    "Samsung and any others in Settings, Accounts), and only one user may be on it. " +
                    "You sign back in afterwards and nothing is lost.", 15f, STOP)
            warning.visibility = View.GONE
            val btnThisPhone = Button(this).apply { text = "Do it on this phone" }
            // This is a two-tap flow. Kind 0 passes what onThisPhoneClick takes, which reveals the
            // warning and changes the label. Kind 1 then passes what onThisPhoneConfirmClick
            // takes, which sets onThisPhone and redraws.
            btnThisPhone.setOnClickListener(TakeControlButtonListener(this, btnThisPhone, warning, 0))
            root.addView(warning)
            root.addView(btnThisPhone, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 24 })
            return
        }

        root.addView(text(
            if (paired)
                "This phone is already paired with the app. Tap Take control now. If that fails, " +
                    "pair again with a fresh code below."
            else
                "1. Connect this phone to Wi-Fi.\n" +
                    "2. In Settings, Developer options, switch Wireless debugging on.\n" +
                    "3. Tap \"Pair device with pairing code\" and keep that box open.\n" +
                    "4. Type the six-digit code below, or into the notification, and tap Take control now.",
            16f, MUTED))
        addButton("Open Wireless debugging") { openDeveloperSettings() }

        val code = EditText(this).apply {
            hint = "Six-digit code"
            setSingleLine(true)
            setTextColor(INK)
            // A number keyboard is shown, but the length of the code is not checked here.
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        root.addView(code)
        val status = text("", 15f, MUTED)
        // The status line stays hidden until an attempt starts. The code and scan attempts share
        // it.
        status.visibility = View.GONE
        val takeControl = Button(this).apply { text = "Take control now" }
        // The code is read and trimmed at tap time, not when the screen is drawn, so an empty
        // field reaches startWithCode as "".
        takeControl.setOnClickListener(TakeControlClickListener({ startWithCode(code.text.toString().trim(), status, takeControl) }, 0))
        root.addView(takeControl, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 24 })
        root.addView(status)

        root.addView(text(
            "Or pair by scanning: in the parent app, tap \"Pair by scanning\" next to this device, " +
                "then tap the button below and, on this phone, \"Pair device with QR code\" under " +
                "Wireless debugging, and point the camera at the parent app.", 14f, MUTED))
        val scan = Button(this).apply { text = "Pair by scanning" }
        scan.setOnClickListener(TakeControlClickListener({ startScanning(status, scan) }, 1))
        root.addView(scan, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 16 })
    }

    fun addButton(label: String, action: () -> Unit) {
        val button = Button(this).apply { text = label }
        // Plain buttons use kind 1 of TakeControlClickListener, the same kind as the scan button.
        button.setOnClickListener(TakeControlClickListener(action, 1))
        root.addView(button, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 24 })
    }

    fun statusScreen() {
        startActivity(Intent(this, StatusActivity::class.java))
        // finish removes this screen, so Back from the status screen does not return to it.
        finish()
    }

    private fun startWithCode(code: String, status: TextView, button: Button) {
        // Both attempts check and set the same flag, so a code attempt and a scan cannot run at
        // the same time.
        if (working) return
        working = true
        button.isEnabled = false
        button.text = "Working..."
        status.text = "Connecting to this phone's Wireless debugging. This can take up to a minute."
        status.setTextColor(MUTED)
        status.visibility = View.VISIBLE
        // The task is given the status line and the button, so it can report its outcome on them.
        val task = SignInOrTakeControlTask(this, code, status, button, 1)
        thread(name = "dorrabex-take-control") { task.invoke() }
    }

    private fun startScanning(status: TextView, button: Button) {
        if (working) return
        working = true
        button.isEnabled = false
        button.text = "Waiting for the scan..."
        status.text = "Waiting up to two minutes for this phone to scan the code in the parent app."
        status.setTextColor(MUTED)
        status.visibility = View.VISIBLE
        val task = BackgroundTask(this, status, button, 6)
        thread(name = "dorrabex-pair-by-scanning") { task.invoke() }
    }

    private fun openDeveloperSettings() {
        // The pairing notification is posted first, so the code can be typed into it while
        // Settings is in front.
        PairingNotice.post(this, null)
        runCatching {
            // runCatching keeps the screen alive on a phone that has no developer settings
            // activity to open.
            startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Every line of text gets 24 px of top padding and 1.3 line spacing, which spaces out the
     * stacked views.
     */
    private fun text(value: String, size: Float, colour: Int) = TextView(this).apply {
        text = value
        textSize = size
        setLineSpacing(0f, 1.3f)
        setTextColor(colour)
        setPadding(0, 24, 0, 0)
    }

    companion object {
        private const val PAD = 48
        private val BG = Color.parseColor("#F5F7FA")
        private val INK = Color.parseColor("#14202E")
        private val MUTED = Color.parseColor("#5D6B7C")
        /**
         * Unlike the private colours, STOP and OK are plain static fields that can be reached from
         * outside the class.
         */
        @JvmField val STOP = Color.parseColor("#AA3333")
        @JvmField val OK = Color.parseColor("#1E7A46")

        @JvmStatic
        fun onThisPhoneClick(activity: TakeControlActivity, btnThisPhone: Button, warning: TextView, clicked: View) {
            warning.visibility = View.VISIBLE
            btnThisPhone.text = "Done that, go on"
            btnThisPhone.setOnClickListener(TakeControlButtonListener(activity, btnThisPhone, warning, 1))
        }

        @JvmStatic
        fun onThisPhoneConfirmClick(activity: TakeControlActivity, btnThisPhone: Button, warning: TextView, clicked: View) {
            activity.onThisPhone = true
            activity.render()
        }

        /**
         * onBigButtonClick and onSecondaryButtonClick behave the same: each just runs the action
         * it was given.
         */
        @JvmStatic
        fun onBigButtonClick(action: Function0<Unit>, clicked: View) {
            action()
        }

        @JvmStatic
        fun onSecondaryButtonClick(action: Function0<Unit>, clicked: View) {
            action()
        }
    }
}
