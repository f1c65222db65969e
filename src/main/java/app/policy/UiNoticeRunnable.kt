/*
 * Shows on the UI thread what an AdultActivity task left in activity.notice. Codes: 0 after a
 * server action, 1 after the update check, 2 after a check-in by hand, 3 after an e-mail link,
 * 4 after finishing a sign-up, 5 after the quiet check-in on opening, 6 after the sign-in code,
 * 7 after the password step of a sign-in, 8 after creating an account.
 */
package app.policy

import com.dorrabex.dpc.AdultActivity

class UiNoticeRunnable(private val activity: AdultActivity, private val code: Int) : Runnable {
    override fun run() {
        with(activity) {
            if (code == 5) {
                if (!busy && shapeOf() != shape) render() else updateTexts()
                return
            }
            busy = false
            if (code == 7 && challenge != null && notice == null) {
                notice = Pair("Enter the code from your authenticator app or your e-mail.", true)
            }
            if (code == 8 && !creating && notice == null) {
                notice = Pair("Account created. Open the link in the e-mail we sent, then press the button below.", true)
            }
            render(true)
        }
    }
}
