/*
 * Calls render() on the given StatusActivity when its busy flag is false; kind makes no
 * difference.
 */
package app.policy

import com.dorrabex.dpc.StatusActivity

/** Re-renders the status screen unless it is busy. */
class RenderRunnable(val activity: StatusActivity, val kind: Int) : Runnable {
    override fun run() { if (kind == 0) { if (!activity.busy) activity.render() } else { if (!activity.busy) activity.render() } }
}
