/*
 * Posted once a check-in finishes, to restore the status screen. outcome.first picks the OK or
 * STOP color, and outcome.second is the message shown.
 */
package app.policy

import android.widget.Button
import android.widget.TextView
import com.dorrabex.dpc.StatusActivity

/**
 * Re-enables the check-in button and shows the check-in outcome, refreshes the status
 * lines, and re-renders the screen if its shape changed meanwhile.
 */
class CheckInUpdater(
    private val activity: StatusActivity,
    private val button: Button,
    private val result: TextView,
    private val outcome: Pair<Boolean, CharSequence>,
    private val prefs: AppPrefs,
    private val applier: DevicePolicyApplier,
) : Runnable {
    override fun run() {
        activity.busy = false
        button.isEnabled = true
        button.text = "Check in now"
        result.text = outcome.second
        result.setTextColor(if (outcome.first) StatusActivity.OK else StatusActivity.STOP)
        activity.statusView?.text = activity.statusLines(prefs, applier)
        // The screen is re-rendered only when the shape computed from prefs differs, so an
        // unchanged screen keeps its views.
        if (activity.shapeOf(prefs) != activity.shape) activity.render()
    }
}
