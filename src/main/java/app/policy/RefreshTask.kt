/*
 * Keeps the screen current on the ticker handler, reposting itself after every run so that, once
 * posted, it repeats.
 */
package app.policy

import com.dorrabex.dpc.AdultActivity

/**
 * Runs every 30s: re-renders the screen when not busy and its shape has changed,
 * otherwise just refreshes the status texts.
 */
class RefreshTask(private val activity: AdultActivity) : Runnable {
    override fun run() {
        with(activity) {
            // A full render happens only when the shape changed and no work is busy.
            if (!busy && shapeOf() != shape) render() else updateTexts()
        }
        activity.ticker.postDelayed(this, 30_000)
    }
}
