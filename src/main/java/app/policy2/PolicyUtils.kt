/*
 * Policy helpers used outside the engine: the periodic sync, the no-install rule for new apps, the
 * update window, and the restrictions a policy needs on this device beyond its own list.
 */
package app.policy2

import android.content.Context
import android.os.Build
import android.os.UserManager
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.policy.AppPrefs
import app.policy.DevicePolicyApplier
import app.policy.NightCutPolicy
import app.policy.Policy
import app.policy.PolicyDecoder
import app.policy.ShieldHelpers
import com.dorrabex.dpc.SyncWorker
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object PolicyUtils {
    @JvmStatic
    fun scheduleSyncWork(context: Context) {
        val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("dorrabex-sync", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Hides a newly installed app while the policy in force forbids installing apps. */
    @JvmStatic
    fun enforceNoInstallApps(context: Context, pkg: String, replacing: Boolean) {
        if (replacing) return
        val prefs = AppPrefs(context).prefs
        val json = (if (prefs.getString("try_out_kind", null) == "level") prefs.getString("try_out_policy", null) else null)
            ?: prefs.getString("last_policy_json", null) ?: return
        val policy = PolicyDecoder.decode(JSONObject(json))
        if (UserManager.DISALLOW_INSTALL_APPS !in policy.userRestrictions) return
        val allowed = policy.suspendKeep + policy.suspendExceptions + policy.helperApps +
            (policy.permittedKeyboards ?: emptyList()) + policy.kioskPackages + context.packageName
        if (pkg in allowed) return
        val applier = DevicePolicyApplier(context)
        if (!applier.isDeviceOwner()) return
        applier.devicePolicyManager.setApplicationHidden(applier.adminComponent, pkg, true)
        Log.i("DorraBex", "No new apps: hid $pkg")
    }

    /** Whether the policy's update window is open now. */
    @JvmStatic
    fun isUpdateWindowActive(context: Context, policy: Policy): Boolean =
        policy.updateWindow?.let { System.currentTimeMillis() < it.until } ?: false

    /** Lifts the window's restrictions while it is open, and puts back the ones the policy keeps once it closes. */
    @JvmStatic
    fun applyUpdateWindow(context: Context, policy: Policy) {
        val applier = DevicePolicyApplier(context)
        if (!applier.isDeviceOwner()) return
        val prefs = AppPrefs(context).prefs
        val lifted = prefs.getStringSet("update_window_lifted", emptySet()).orEmpty()
        val lifts = if (isUpdateWindowActive(context, policy)) policy.updateWindow!!.lifts.toSet() else emptySet()
        for (key in lifts) applier.devicePolicyManager.clearUserRestriction(applier.adminComponent, key)
        val kept = policy.userRestrictions + restrictionsFor(context, policy)
        for (key in lifted - lifts) {
            if (key in kept) applier.devicePolicyManager.addUserRestriction(applier.adminComponent, key)
        }
        prefs.edit().putStringSet("update_window_lifted", lifts).apply()
    }

    /** The restrictions [policy] holds on this device now besides its own list: the night's, when on. */
    @JvmStatic
    fun restrictionsFor(context: Context, policy: Policy): List<String> =
        NightCutPolicy.activeRestrictions(policy).filter { Build.VERSION.SDK_INT >= ShieldHelpers.minSdkForRestriction(it) }
}
