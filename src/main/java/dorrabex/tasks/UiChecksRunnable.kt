/*
 * Hands a background result to its screen, chosen by kind: 0 the authenticator confirmation and
 * 1 the authenticator set-up (AdultActivity), 6 the protection self-test lines (AdultActivity),
 * 7 the kiosk check message (KioskActivity), 8 a count of newly blurred faces, added to the
 * day's counter off the UI thread (ScreenFilterService).
 */
package dorrabex.tasks

import app.policy.AppPrefs
import com.dorrabex.dpc.AdultActivity
import com.dorrabex.dpc.KioskActivity
import com.dorrabex.dpc.ScreenFilterService
import kotlin.jvm.internal.Ref

/** Runs one of several posted callbacks; [kind] selects which one. */
class UiChecksRunnable(val target: Any, val payload: Any?, val kind: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> (target as AdultActivity).showAuthenticatorConfirmed(payload)
            1 -> (target as AdultActivity).showAuthenticator(payload as Result<Pair<String, String>>)
            6 -> (target as AdultActivity).showChecks(payload as List<*>)
            7 -> (target as KioskActivity).showCheckResult(payload as String)
            else -> {
                val service = target as ScreenFilterService
                AppPrefs(service.applicationContext).addFaceBlurs((payload as Ref.IntRef).element)
            }
        }
    }
}
