/*
 * Runs one of three deferred actions chosen by kind, casting the three untyped constructor
 * arguments to the types that branch expects. A caller must pair each kind with matching argument
 * types, or run throws ClassCastException. Kind 1 rebuilds the credits layout, and kind 2 scores a
 * screenshot and then clears the busy flag. Any other kind refreshes the status screen.
 */
package dorrabex.tasks

import app.policy.AppPrefs
import app.policy.DevicePolicyApplier
import com.dorrabex.dpc.CreditsActivity
import com.dorrabex.dpc.ScreenFilterService
import com.dorrabex.dpc.StatusActivity
import android.graphics.Bitmap
import android.util.Log
import android.widget.LinearLayout

/** Runs one of several posted callbacks; [kind] selects which one. */
class DispatchRunnable(val target: Any, val arg1: Any, val arg2: Any, val kind: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            1 -> {
                val creditsActivity = target as CreditsActivity
                val linearLayout = arg1 as LinearLayout
                val lines = arg2 as List<String>
                // The layout is cleared first, so posting this again replaces the content instead
                // of adding to it.
                linearLayout.removeAllViews()
                linearLayout.addView(creditsActivity.spacer())
                val run = StringBuilder()
                // For the lines a, § Licenses, b the layout becomes: spacer, the flush of "a\n", a
                // Licenses heading at 15 sp, the final flush of "b\n", then a spacer.
                for (line in lines) {
                    // Lines starting with "§ " are section headings.
                    if (line.startsWith("§ ")) {
                        CreditsActivity.flush(run, linearLayout, creditsActivity)
                        val heading = creditsActivity.headingView(line.removePrefix("§ "))
                        heading.setTextSize(15.0f)
                        linearLayout.addView(heading)
                    } else {
                        run.append(line).append('\n')
                    }
                }
                // This flushes the text gathered after the last heading, or all of the lines when
                // there are no headings.
                CreditsActivity.flush(run, linearLayout, creditsActivity)
                linearLayout.addView(creditsActivity.spacer())
            }
            2 -> {
                val screenFilterService = target as ScreenFilterService
                val shot = arg1 as Bitmap
                val done = arg2 as () -> Unit
                try {
                    screenFilterService.checkExplicit(shot)
                } catch (failure: Throwable) {
                    Log.w("DorraBex", "Screen filter: the explicit check failed", failure)
                } finally {
                    // This runs in finally, so the filter never stays busy and done is always
                    // called, even when scoring throws.
                    screenFilterService.busy = false
                    done()
                }
            }
            else -> {
                val statusActivity = target as StatusActivity
                val prefs = arg1 as AppPrefs
                val applier = arg2 as DevicePolicyApplier
                // While busy, nothing is refreshed and the current text stays as it is.
                if (!statusActivity.busy) {
                    val statusView = statusActivity.statusView
                    if (statusView != null) {
                        statusView.setText(statusActivity.statusLines(prefs, applier))
                    }
                    // A full render runs only when the shape computed from prefs differs from the
                    // stored one; otherwise only the text is updated.
                    if (statusActivity.shapeOf(prefs) != statusActivity.shape) {
                        statusActivity.render()
                    }
                }
            }
        }
    }
}
