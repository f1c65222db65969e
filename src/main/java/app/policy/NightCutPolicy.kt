/*
 * Keeps a device-owner device in step with the current policy's night-time rules: it turns night
 * user restrictions on and off, sets Private DNS, and runs this app's always-on VPN in a "cut"
 * (allowlist) or "filter" mode. State lives in device-protected preferences, so it can be read
 * before the user unlocks, and records what was last applied. That lets repeat calls skip
 * unchanged work. checkPendingChange is the periodic entry point: it promotes a due weaker policy,
 * picks the live policy and passes it to applyPolicy.
 */
package app.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import app.admin.DevicePolicyHelper
import app.policy2.PolicyUtils
import com.dorrabex.dpc.FamilyDeviceAdminReceiver
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject

object NightCutPolicy {

    private const val TAG = "DorraBex"
    private const val AUTOMATIC = "automatic"

    /** The device-protected preferences all of this state is kept in. */
    private fun deviceProtectedPrefs(context: Context): SharedPreferences =
        context.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE)

    /** Whether "now" is inside the night-cut window (handles midnight wrap). */
    fun isWithinWindow(window: Window): Boolean {
        // An unknown time zone falls back to Europe/London.
        val zone = try { ZoneId.of(window.timeZone) } catch (e: Throwable) { ZoneId.of("Europe/London") }
        // The current wall-clock time is converted into the window's own zone before it is
        // compared with the start and end times.
        val now = ZonedDateTime.now().withZoneSameInstant(zone).toLocalTime()
        // A start or end that cannot be parsed makes the window count as never active.
        val on = try { LocalTime.parse(window.start) } catch (e: Throwable) { return false }
        val off = try { LocalTime.parse(window.end) } catch (e: Throwable) { return false }
        // With start 22:00 and end 06:00, start is not before end, so the OR branch applies: 23:30
        // and 05:00 are inside, 07:00 is not. Equal start and end make every time count as inside.
        return if (on < off) (now >= on && now < off) else (now >= on || now < off)
    }

    /**
     * The restrictions SightLock should be holding right now: the night-cut bans while the
     * night window is active, nothing otherwise.
     */
    fun activeRestrictions(policy: Policy): Set<String> {
        // Restrictions apply only when a night cut exists, it lists restrictions and the clock is
        // inside its window.
        val cut = policy.nightCut ?: return emptySet()
        if (policy.nightRestrictions.isEmpty()) return emptySet()
        return if (isWithinWindow(cut)) policy.nightRestrictions.toSet() else emptySet()
    }

    /**
     * Sets Private DNS to [dnsHost], or back to automatic when it is null, unless that is
     * already what was last set. The outcome is recorded for display.
     */
    fun applyPrivateDns(
        context: Context,
        dpm: DevicePolicyManager,
        admin: ComponentName,
        dnsHost: String?,
    ) {
        // The Private DNS policy calls used below only exist from Android Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val prefs = deviceProtectedPrefs(context)
        val desired = dnsHost ?: AUTOMATIC
        // "private_dns_by_vpn" holds the last value that was set successfully, so a repeat call
        // with the same host does nothing.
        if (prefs.getString("private_dns_by_vpn", null) == desired) return

        try {
            // Choosing automatic always records success. A specific host is recorded only when the
            // platform returns no error, so a failed host is tried again on the next call.
            val result = if (dnsHost == null) {
                dpm.setGlobalPrivateDnsModeOpportunistic(admin)
                prefs.edit().putString("private_dns_by_vpn", desired).apply()
                "automatic: look-ups go through SightLock's VPN to the family filter"
            } else {
                val code = dpm.setGlobalPrivateDnsModeSpecifiedHost(admin, dnsHost)
                if (code == DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR) {
                    prefs.edit().putString("private_dns_by_vpn", desired).apply()
                    "set to $dnsHost"
                } else {
                    "could not set $dnsHost (code $code); trying again"
                }
            }
            // Every attempt saves a readable outcome for display, including the retry message.
            prefs.edit().putString("private_dns_vpn_result", result).apply()
            Log.i(TAG, "Private DNS: $result")
        } catch (e: Exception) {
            // On an exception nothing is recorded under "private_dns_by_vpn", so the next call
            // tries again.
            prefs.edit().putString("private_dns_vpn_result", "failed: ${e.javaClass.simpleName}").apply()
            Log.w(TAG, "Could not set Private DNS", e)
        }
    }

    /**
     * Applies the night, time, Private DNS and VPN parts of a policy and returns a short status
     * string, for example "nightcut:on", "nightcut:off", an empty string when nothing was changed,
     * or "nightcut:not-owner".
     */
    fun applyPolicy(context: Context, policy: Policy): String {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, FamilyDeviceAdminReceiver::class.java)
        // Every policy call below needs device-owner rights, so nothing is changed without them.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return "nightcut:not-owner"
        val prefs = deviceProtectedPrefs(context)

        // "night_restrictions" stores the restrictions this code added last time, so they can be
        // cleared later.
        run {
            // Fast path: if no night restrictions are defined, still reconcile any
            // that a previous policy left behind. Otherwise reconcile the active ones.
            if (policy.nightRestrictions.isEmpty()) {
                val previous = deviceProtectedPrefs(context)
                    .getStringSet("night_restrictions", emptySet())?.toSet()
                // With no restrictions now and none recorded before, there is nothing to
                // reconcile.
                if (previous.isNullOrEmpty()) return@run
            }
            val active = activeRestrictions(policy)

            // Add what should be on right now.
            val current = runCatching { dpm.getUserRestrictions(admin) }.getOrNull()
            // A restriction is added only when it is not already set. If the current set could not
            // be read, every active key is added.
            for (key in active) {
                if (current == null || !current.getBoolean(key, false)) {
                    runCatching { dpm.addUserRestriction(admin, key) }
                        .onFailure { Log.w(TAG, "Could not add night restriction $key", it) }
                }
            }
            // Take back anything we applied before that isn't meant to be on now
            // (the night ended, or the set shrank), leaving the policy's own user
            // restrictions in place.
            val previous = deviceProtectedPrefs(context)
                .getStringSet("night_restrictions", emptySet())?.toSet().orEmpty()
            // Example: previously {a,b}, now active {a}, and the policy's own user restrictions
            // are {b}. Nothing is cleared, because b belongs to the policy. Without b in the
            // policy, b would be cleared.
            for (key in previous - active - policy.userRestrictions.toSet()) {
                runCatching { dpm.clearUserRestriction(admin, key) }
            }
            // The whole active set is recorded, including keys that were already on, so it becomes
            // "previous" on the next call.
            deviceProtectedPrefs(context)
                .edit().putStringSet("night_restrictions", active).apply()
        }

        // Forcing network time needs Android R or later.
        if (policy.autoTimeRequired && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { DevicePolicyHelper.forceNetworkTime(dpm, admin) }
                .onFailure { Log.w(TAG, "Could not force network time", it) }
        }

        // --- The built-in VPN ------------------------------------------------------------
        // During a night window ONLY the apps on the night allowlist keep the network.
        val nightTryOut = deviceProtectedPrefs(context).getString("try_out_kind", null) == "night"
        // policy.nightCut is a stable property, so the null check lets it be passed here without a
        // cast.
        val nightOn = (policy.nightCut != null && isWithinWindow(policy.nightCut)) || nightTryOut

        // Update window: while it is open, only its stores and apps keep the network. When the
        // night cut is on at the same time, its apps must also be on the night allowlist.
        val inUpdateWindow = PolicyUtils.isUpdateWindowActive(context, policy)
        val cutActive = nightOn || inUpdateWindow
        val updateWindow = policy.updateWindow
        val allowed: Set<String> = when {
            inUpdateWindow -> if (updateWindow != null) {
                // During an update window that overlaps the night, the window's apps are limited
                // to those also on the night allowlist. The stores always stay allowed. Example:
                // stores {s}, apps {x,y}, night allowlist {y} gives {s,y}.
                val dayApps = if (nightOn) updateWindow.apps.filter { it in
                    (policy.nightCut?.allowed?.toSet() ?: emptySet())
                } else updateWindow.apps
                (updateWindow.stores + dayApps).toSet()
            } else emptySet()
            // If a try-out forces the night but the policy has no night cut, no app is allowed.
            nightOn -> policy.nightCut?.allowed?.toSet() ?: emptySet()
            else -> emptySet()
        }

        val filterSpec = policy.filterVpn
        val wantMode = when {
            cutActive           -> "cut"
            filterSpec != null  -> "filter"
            else                -> null
        }
        // Cut mode always locks down. Filter mode locks down only when its own spec asks for it.
        val lockdown = cutActive || filterSpec?.lockdown == true

        val vpnKind = when {
            inUpdateWindow -> "updatewindow"
            nightTryOut -> "nightcut-tryout"
            nightOn -> "nightcut"
            else -> "filtervpn"
        }
        // A fingerprint of every input to the tunnel, so an unchanged policy leaves the
        // running tunnel alone.
        val signature: String? = wantMode?.let {
            // The filter fields are filled only in "filter" mode, which arises only when
            // filterSpec is not null. Example: cut mode, lockdown on, allowlist {b,a} gives
            // "cut|true|a,b||||".
            listOf(
                it, lockdown.toString(), allowed.toList().sorted().joinToString(","),
                if (it == "filter") filterSpec!!.blocked.toList().sorted().joinToString(",") else "",
                if (it == "filter") filterSpec!!.upstream.joinToString(",") else "",
                if (it == "filter") filterSpec!!.blockedNames.toList().sorted().joinToString(",") else "",
                if (it == "filter") filterSpec!!.safeSearch.toString() else "",
            ).joinToString("|")
        }

        // If the always-on package cannot be read, it counts as not ours, and the VPN is taken
        // over.
        val alwaysOnPkg: String? = runCatching { dpm.getAlwaysOnVpnPackage(admin) }.getOrNull()
        val ourVpn = alwaysOnPkg == context.packageName

        // The family Private DNS host only counts when the filter asks for lockdown.
        val desiredPrivateDns = if (filterSpec?.lockdown == true) policy.privateDnsHost else null
        // The family host is saved whenever the filter asks for lockdown, in whatever mode runs
        // now.
        if (desiredPrivateDns != null) {
            prefs.edit().putString("private_dns_family_host", desiredPrivateDns).apply()
        }

        // Outside filter mode the family host is set before the VPN is changed; in filter
        // mode Private DNS goes back to automatic afterwards.
        if (desiredPrivateDns != null && wantMode != "filter") {
            applyPrivateDns(context, dpm, admin, desiredPrivateDns)
        }

        val result = try {
            if (wantMode != null) {
                // Not just "already on": the recipe too. A changed signature sets the VPN up again.
                // A tunnel owned by another package is always taken over. Our own tunnel is
                // rebuilt only when its stored signature differs.
                val recipeChanged = ourVpn && prefs.getString("vpn_signature", null) != signature
                if (!ourVpn || recipeChanged) {
                    // Taking it over from somewhere else, or rewriting it.
                    if (ourVpn) dpm.setAlwaysOnVpnPackage(admin, null, false)
                    prefs.edit()
                        .putString("vpn_mode", wantMode)
                        .putStringSet("night_allowed", allowed)
                        .apply()
                    if (filterSpec != null) {
                        prefs.edit()
                            .putStringSet("vpn_blocked", filterSpec.blocked.toSet())
                            .putString("vpn_upstream", filterSpec.upstream.joinToString(","))
                            .putStringSet("vpn_names", filterSpec.blockedNames.toSet())
                            .putBoolean("vpn_safesearch", filterSpec.safeSearch)
                            .apply()
                    }
                    prefs.edit().apply { if (signature == null) remove("vpn_signature") else putString("vpn_signature", signature) }.apply()
                    // From Q, the allowed apps are passed as the lockdown allowlist, so they can
                    // reach the network without the VPN. Before Q, lockdown applies to all apps.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        dpm.setAlwaysOnVpnPackage(admin, context.packageName, lockdown, allowed)
                    } else {
                        dpm.setAlwaysOnVpnPackage(admin, context.packageName, lockdown)
                    }
                    Log.i(TAG, "SightLock VPN ($vpnKind): on, mode $wantMode, " +
                        "lockdown $lockdown, ${allowed.size} app(s) keep the internet")
                }
                "$vpnKind:on"
            } else if (ourVpn) {
                // No mode is active: stand our VPN down.
                dpm.setAlwaysOnVpnPackage(admin, null, false)
                prefs.edit().remove("vpn_signature").apply()
                Log.i(TAG, "SightLock VPN: off")
                "nightcut:off"
            } else {
                ""
            }
        } catch (e: Exception) {
            // If a call fails after the signature was stored, but the VPN was never made ours,
            // ourVpn stays false next time and the setup is retried.
            Log.w(TAG, "Could not change SightLock's VPN", e)
            "nightcut:failed (${e.javaClass.simpleName})"
        }
        // In filter mode Private DNS is set back to automatic after the VPN change, even if the
        // VPN step failed.
        if (desiredPrivateDns != null && wantMode == "filter") {
            applyPrivateDns(context, dpm, admin, null)
        }
        return result
    }

    /**
     * On an adult device that is set up and not yet released: applies a held weaker change
     * once it is due, then re-applies the current policy. Returns straight away otherwise.
     */
    fun checkPendingChange(context: Context) {
        val prefs = deviceProtectedPrefs(context)
        // Only an adult edition that is set up with an id and secret, and not yet released, goes
        // on.
        if (prefs.getString("edition", null) != "adult") return
        if (prefs.getString("device_id", null) == null) return
        if (prefs.getString("device_secret", null) == null) return
        if (prefs.getBoolean("adult_released", false)) return
        // A held weaker change whose due time has passed becomes the last policy.
        val now = System.currentTimeMillis()
        // If no due time is stored, the default of 0 makes a held change due at once.
        val pendingJson = prefs.getString("pending_weaker_json", null)
            ?.takeIf { now >= prefs.getLong("pending_weaker_due", 0L) }
        if (pendingJson != null) {
            // The held change is removed and stored as the last policy before it is parsed, so it
            // is promoted even if it does not parse.
            prefs.edit().remove("pending_weaker_json").remove("pending_weaker_due").apply()
            prefs.edit().putString("last_policy_json", pendingJson).apply()
            PolicyParser.parse(pendingJson)?.let {
                prefs.edit().putInt("adult_level", it.adultLevel).apply()
                Log.i(TAG, "WaitGate: a held weaker change is now due; applying ${it.id}")
                // The full policy goes through DevicePolicyApplier. The night and VPN parts are
                // applied again by the calls below.
                runCatching { DevicePolicyApplier(context).applyPolicy(it) }
                    .onFailure { e -> Log.w(TAG, "WaitGate: could not apply the due change", e) }
            }
        }
        // A failure here is ignored.
        runCatching { ShieldHelpers.syncHelpers(context) }
        // If a level try-out is recorded but holds no policy, the last policy is used. With
        // neither, the method returns.
        val policyJson = (
            if (prefs.getString("try_out_kind", null) == "level") {
                prefs.getString("try_out_policy", null)
            } else null
        ) ?: prefs.getString("last_policy_json", null) ?: return

        // A live level Try-out's policy takes the place of the last policy.
        runCatching { PolicyDecoder.decode(JSONObject(policyJson)) }.getOrNull()?.let {
            // The policy is applied only if it decodes. A JSON or decode error is swallowed and
            // nothing is applied.
            applyPolicy(context, it)
            PolicyUtils.applyUpdateWindow(context, it)
        }
    }
}
