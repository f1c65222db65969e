/*
 * The kiosk launcher that a kiosk policy starts: one row per allowed app of the applied policy,
 * a tap opens it; the check button sends the kiosk status report (MultiTaskRunner kind 2) and
 * shows the answer. As device owner it keeps the phone in lock-task mode.
 */
package com.dorrabex.dpc

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import app.constraint.state.MultiTaskRunner
import app.policy.ActivityActionClickListener
import app.policy.AppPrefs
import app.policy.ClickDispatcher
import app.policy.WindowInsetsPadding

import kotlin.concurrent.thread

import tryout.policy.loadPolicy

class KioskActivity : Activity() {

    /**
     * The vertical list that showKioskLauncher empties and refills. It is created in onCreate
     * before onResume first draws into it.
     */
    private lateinit var root: LinearLayout
    /**
     * Holds the status line from the latest redraw, so a check answer can be written into it. It
     * stays null until the first draw.
     */
    private var statusView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            if (Build.VERSION.SDK_INT >= 30) setOnApplyWindowInsetsListener(WindowInsetsPadding(2))
        }
        // The list is measured with WRAP_CONTENT inside a ScrollView, so a long app list scrolls
        // instead of being cut off.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(BG)
            addView(root, MATCH_PARENT, WRAP_CONTENT)
        })
    }

    /**
     * onResume runs on every return to the screen, so lock-task mode is re-entered and the rows
     * are rebuilt from the policy as it stands now.
     */
    override fun onResume() {
        super.onResume()
        val dpm = getSystemService(DevicePolicyManager::class.java)
        // Lock task is started only when this package is permitted. runCatching keeps a refused
        // start from crashing the launcher.
        if (dpm != null && dpm.isLockTaskPermitted(packageName)) {
            runCatching { startLockTask() }
        }
        showKioskLauncher()
    }

    private fun showKioskLauncher() {
        // Each draw replaces the old views rather than adding to them, because both onResume and
        // showCheckResult call this method.
        root.removeAllViews()
        root.addView(TextView(this).apply {
            text = getString(R.string.app_name)
            textSize = 24f
            setTextColor(INK)
        })
        @Suppress("UNCHECKED_CAST")
        val packages = (loadPolicy(AppPrefs(this))?.kioskPackages as? List<String>).orEmpty()
        // Counts the rows actually drawn. For a policy of [a, b] where b has no launch intent or
        // is not installed, one row is drawn and shown ends at 1.
        var shown = 0
        for (pkg in packages) {
            val launch = packageManager.getLaunchIntentForPackage(pkg) ?: continue
            // getApplicationInfo throws for a package that is not installed. runCatching turns
            // that into null, and the package is skipped.
            val app: ApplicationInfo = runCatching { packageManager.getApplicationInfo(pkg, 0) }.getOrNull() ?: continue
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 24, 0, 24)
                isClickable = true
            }
            row.addView(ImageView(this).apply { setImageDrawable(app.loadIcon(packageManager)) }, LinearLayout.LayoutParams(96, 96))
            row.addView(TextView(this).apply {
                text = app.loadLabel(packageManager)
                textSize = 18f
                setTextColor(INK)
                setPadding(32, 0, 0, 0)
            })
            // ClickDispatcher is given the same row, activity, launch intent and app that
            // onAppRowClick takes.
            row.setOnClickListener(ClickDispatcher(row, this, launch, app, 3))
            root.addView(row)
            shown++
        }
        if (shown == 0) {
            root.addView(TextView(this).apply {
                text = "No apps are allowed on this phone at the moment."
                textSize = 15f
                setTextColor(MUTED)
                setPadding(0, 24, 0, 0)
            })
        }
        val status = TextView(this).apply {
            textSize = 14f
            setTextColor(MUTED)
            setPadding(0, 16, 0, 0)
        }
        // The field is set to the new line before the button is wired, so an answer arriving after
        // this redraw lands in the line on screen.
        statusView = status
        root.addView(Button(this).apply {
            text = "Check with the parent app"
            // The listener is given this activity and the status line, the same first two values
            // that onKioskActionTapped takes.
            setOnClickListener(ActivityActionClickListener(this@KioskActivity, status, 6))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 48 })
        root.addView(status)
    }

    /** The kiosk check's answer (UiChecksRunnable kind 7); the launcher is redrawn for a changed list. */
    fun showCheckResult(message: String) {
        // The redraw comes first because it creates a fresh, empty status line. Setting the text
        // before the redraw would lose the message.
        showKioskLauncher()
        statusView?.text = message
    }

    companion object {
        private val BG = Color.parseColor("#F5F7FA")
        private val INK = Color.parseColor("#14202E")
        private val MUTED = Color.parseColor("#5D6B7C")

        @JvmStatic
        fun onKioskActionTapped(activity: KioskActivity, status: TextView, view: View) {
            // The tapped button is disabled so repeated taps do not start more threads. The redraw
            // in showCheckResult brings back a new, enabled button.
            view.isEnabled = false
            status.text = "Checking..."
            // The report is sent on its own thread, off the UI thread.
            thread(name = "dorrabex-kiosk-check") { MultiTaskRunner(2, activity).invoke() }
        }

        @JvmStatic
        fun onAppRowClick(row: LinearLayout, activity: KioskActivity, launch: Intent, app: ApplicationInfo, view: View) {
            // Marking the row as pressed gives visible feedback before the chosen app's launch
            // intent is started.
            row.isPressed = true
            activity.startActivity(launch)
        }
    }
}
