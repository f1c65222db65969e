/*
 * Runs one of five jobs for an activity on a worker thread, chosen by kind, then posts a runnable
 * to the UI thread to show the outcome. The update and hand check-in jobs store a text and success
 * pair in activity.notice before posting, so the UI runnable can read it when it runs. The check
 * job builds a list of Line entries covering VPN lockdown, private DNS and the filter's own
 * tests. When a check-in fails with HTTP 401, the "orphaned" flag is set in device-protected
 * preferences. The last branch returns the authenticator secret and URI as a Result.
 */
package app.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.dorrabex.dpc.AdultActivity
import com.dorrabex.dpc.FamilyDeviceAdminReceiver
import com.dorrabex.dpc.NightVpnService
import dorrabex.tasks.UiChecksRunnable
import org.json.JSONObject
import tryout.policy.buildSafeSearchChecks

/**
 * Background work for [AdultActivity]: 0 checks for an update, 1 checks in by hand,
 * 2 runs the protection checks, 3 checks in on opening, anything else starts the authenticator.
 */
class AdultActivityTask(val activity: AdultActivity, val kind: Int) : () -> Unit {
    /**
     * Each branch ends in its own return, so only one job runs per call. Any kind other than 0 to
     * 3 falls through to the authenticator request at the end.
     */
    override fun invoke() {
        if (kind == 0) {
            val notice: Pair<String, Boolean> = try {
                val text = SelfUpdater.checkForUpdate(activity.applicationContext).message
                Pair(text, true)
            } catch (e: Throwable) {
                Log.w(
                    "DorraBex",
                    "Update check failed",
                    e
                )
                // A null or blank exception message falls back to activity.explain(e), so the
                // notice never shows empty text; a message of "  " is replaced, for example.
                val message = e.message?.takeUnless { it.isBlank() } ?: activity.explain(e)
                Pair(message, false)
            }
            // This is set before the UI runnable is posted so that the runnable sees this pair
            // when it runs.
            activity.notice = notice
            activity.runOnUiThread(UiNoticeRunnable(activity, 1))
            return
        }
        if (kind == 1) {
            val notice: Pair<String, Boolean> = try {
                val missing = activity.syncAndApply("checked_by_hand")
                if (missing.isEmpty()) {
                    Pair("Checked in. Everything is up to date.", true)
                } else {
                    Pair("Checked in. Not in force on this phone: " + missing.joinToString("; "), false)
                }
            } catch (e: Throwable) {
                Log.w("DorraBex", "Check-in failed", e)
                // A 401 means this device is no longer known to the server.
                if (e is HttpException && e.code == 401) {
                    // Device-protected storage is used here and in the other branches, so the flag
                    // lands in the same "dorrabex" file wherever it is written.
                    val prefs = activity.applicationContext.createDeviceProtectedStorageContext()
                        .getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
                    prefs.edit().putBoolean("orphaned", true).apply()
                }
                Pair(activity.explain(e), false)
            }
            activity.notice = notice
            activity.runOnUiThread(UiNoticeRunnable(activity, 2))
            return
        }

        if (kind == 2) {
            val checks = ArrayList<Line>()
            val manager = activity.getSystemService("device_policy") as DevicePolicyManager
            val admin = ComponentName(activity, FamilyDeviceAdminReceiver::class.java)
            // Any exception from the policy call counts as not owned, and so as not locked.
            val vpnOwned = runCatching {
                manager.getAlwaysOnVpnPackage(admin) == activity.packageName
            }.getOrDefault(false)
            val vpnLocked = if (vpnOwned) {
                // Lockdown can only be queried from API 29. Below that, owning the always-on VPN
                // alone counts as locked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    runCatching { manager.isAlwaysOnVpnLockdownEnabled(admin) }.getOrDefault(false)
                } else {
                    true
                }
            } else {
                false
            }
            checks.add(Line(vpnLocked, "SightLock's VPN is on and locked: no app can go round it"))
            val dnsMode = runCatching {
                Settings.Global.getString(activity.contentResolver, "private_dns_mode")
            }.getOrNull()
            val running = NightVpnService.running
            // A null service means the filter is not running. The stored vpn_mode, "cut" by
            // default, picks which reason is shown. The DNS and search checks are skipped because
            // they need the running service.
            if (running == null) {
                val prefs = activity.createDeviceProtectedStorageContext()
                    .getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
                val mode = prefs.getString("vpn_mode", "cut") ?: "cut"
                val text = if (mode == "cut") {
                    "The night or update window is on: the filter check works outside it"
                } else {
                    "SightLock's filter is not running (it starts at level 1)"
                }
                checks.add(Line(false, text))
            } else {
                // Only the "opportunistic" mode passes. A null read or any other mode string fails
                // this check.
                checks.add(Line(dnsMode == "opportunistic", "Private DNS is on Automatic, so every look-up passes SightLock"))
                // If building the search checks throws, one failing entry naming the exception
                // class replaces them, so the list still reaches the UI.
                val results = runCatching {
                    buildSafeSearchChecks(running)
                }.getOrElse { e ->
                    listOf(Line(false, "The check could not finish: " + e.javaClass.simpleName))
                }
                checks.addAll(results)
            }
            // The check list is passed straight to the runnable rather than through
            // activity.notice.
            activity.runOnUiThread(UiChecksRunnable(activity, checks, 6))
            return
        }
        if (kind == 3) {
            // The list returned by syncAndApply is ignored here; only failures are recorded.
            try {
                activity.syncAndApply("opened")
            } catch (e: Throwable) {
                // A 401 marks the device orphaned without writing last_error. Other failures store
                // the exception class name with the current time in milliseconds.
                val prefs = activity.applicationContext.createDeviceProtectedStorageContext()
                    .getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
                if (e is HttpException && e.code == 401) {
                    prefs.edit().putBoolean("orphaned", true).apply()
                } else {
                    val error: String? = "Last check-in failed: " + e.javaClass.simpleName
                    val editor = prefs.edit()
                    if (error == null) {
                        editor.remove("last_error").remove("last_error_at")
                    } else {
                        editor.putString("last_error", error).putLong("last_error_at", System.currentTimeMillis())
                    }
                    editor.apply()
                }
            }
            activity.runOnUiThread(UiNoticeRunnable(activity, 5))
            return
        }
        // runCatching covers both the request and any missing JSON key, so a failure reaches the
        // UI as a failed Result instead of being thrown on this thread.
        val result = runCatching {
            val prefs = AppPrefs(activity.applicationContext)
            val response = ManagementApi(prefs).postJson("/rest/adult/authenticator/start", JSONObject(), true)
            Pair(response.getString("secret"), response.getString("otpauthUri"))
        }
        activity.runOnUiThread(UiChecksRunnable(activity, result, 1))
    }
}
