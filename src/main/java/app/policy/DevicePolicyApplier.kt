/*
 * The policy engine. Puts a Policy in force through DevicePolicyManager as device owner, one step
 * at a time, and reports which settings were applied and which were skipped. It also stores the
 * policy parts that other components read, builds the status report for the server, and registers
 * or checks in with the management server.
 */
package app.policy

import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.app.admin.SystemUpdateInfo
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.util.Log
import app.policy2.PolicyUtils
import com.dorrabex.dpc.FamilyDeviceAdminReceiver
import com.dorrabex.dpc.KioskActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puts a Policy in force as device owner and reports what happened. applyPolicy clears the applied
 * and skipped lists, stores the parts other components read, then runs each setting through step,
 * which records a label in applied or a reason in skipped, so one failure does not stop the rest.
 * reconcile keeps a set of packages per preference key, so items dropped from a later policy are
 * turned back off. register and syncNow talk to the server through ManagementApi and pass any
 * policy it returns to applyPolicy. buildStatus turns the lists and device state into the
 * SyncReport.
 */
class DevicePolicyApplier(@JvmField val context: Context) {
    /**
     * Every policy call in this class goes through this manager, with adminComponent as the acting
     * admin.
     */
    @JvmField
    val devicePolicyManager: DevicePolicyManager =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /**
     * The admin identity passed to every DevicePolicyManager call; it names
     * FamilyDeviceAdminReceiver in this package.
     */
    @JvmField
    val adminComponent: ComponentName = ComponentName(context, FamilyDeviceAdminReceiver::class.java)

    /**
     * Labels of settings that took effect in the current run. step fills it, applyPolicy clears it
     * at the start, and buildStatus copies it into the report.
     */
    @JvmField
    val applied: MutableList<String> = ArrayList()

    /**
     * Reasons for settings not in force. step adds one on an exception, needs adds one when the
     * API is too old, and the policy readers add one for each unknown name.
     */
    @JvmField
    val skipped: MutableList<String> = ArrayList()

    /**
     * Kept across runs on this instance. If a run reaches neither private DNS branch, the report
     * repeats the last value, or "not set" if none was ever recorded.
     */
    private var privateDnsResult = "not set"

    private val prefs = AppPrefs(context)

    /**
     * Checked on each call rather than cached, so applyPolicy and buildStatus both see the current
     * ownership.
     */
    fun isDeviceOwner(): Boolean = devicePolicyManager.isDeviceOwnerApp(context.packageName)

    fun applyPolicy(policy: Policy): SyncReport {
        // Clearing first means the report covers only this run. syncNow relies on the lists still
        // holding the previous run when it reports before applying.
        applied.clear()
        skipped.clear()
        // Stored before the owner check, so the stage, filter and face-blur settings reach other
        // components even when nothing else can be applied.
        remember(policy)
        // Without device ownership no platform call is made; the report carries one skipped entry
        // and an empty applied list.
        if (!isDeviceOwner()) {
            skipped.add("all settings (not device owner)")
            return buildStatus(this, policy, null)
        }
        // Restrictions go first. Each later block is wrapped in step, so an exception in one
        // setting is recorded and the rest still run.
        applyRestrictions(policy)
        step("backup") {
            devicePolicyManager.setBackupServiceEnabled(adminComponent, policy.backupServiceEnabled)
            "backup:" + onOff(policy.backupServiceEnabled)
        }
        // With the filter VPN in lockdown, no private DNS call is made and nothing is added to
        // applied; only the result string records it.
        if (policy.filterVpn?.lockdown == true) {
            privateDnsResult = "set by the filter VPN"
        } else if (needs(Build.VERSION_CODES.Q, "private DNS")) {
            step("private DNS") {
                val host = policy.privateDnsHost
                // A null host goes to PolicyAction kind 2 and is reported as automatic. A given
                // host is set directly, and any code other than no-error is reported as the host
                // followed by "failed" and the code in brackets.
                privateDnsResult = if (host == null) {
                    PolicyAction(this, 2).invoke()
                    "automatic"
                } else {
                    val code = devicePolicyManager.setGlobalPrivateDnsModeSpecifiedHost(adminComponent, host)
                    if (code == DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR) host else "$host failed ($code)"
                }
                "privatedns:$privateDnsResult"
            }
        }
        // Reconciled against the set stored under hidden_by_policy, so a package dropped from the
        // list is unhidden.
        reconcile("hidden_by_policy", policy.hiddenPackages, "hide") { pkg, on ->
            devicePolicyManager.setApplicationHidden(adminComponent, pkg, on)
        }
        // Each package gets its own step, so one failing package adds "protect <pkg> (reason)" to
        // skipped and the others are still blocked.
        for (pkg in policy.protectedPackages) {
            step("protect $pkg") {
                devicePolicyManager.setUninstallBlocked(adminComponent, pkg, true)
                "protected:$pkg"
            }
        }
        step("self protection") { PolicyAction(this, 5).invoke(); null }
        applyKiosk(policy)
        // Called even when the map is null: bundleOf then gives an empty Bundle. Only a non-null
        // map is recorded in applied.
        step("chrome settings") {
            devicePolicyManager.setApplicationRestrictions(adminComponent, CHROME, bundleOf(policy.chromeRestrictions))
            if (policy.chromeRestrictions == null) null else "chrome:managed"
        }
        // Each top-level key is a package name. A value that is not a JSON object gives an empty
        // Bundle through optJSONObject.
        policy.oemConfig?.let { oem ->
            for (pkg in oem.keys()) {
                step("settings for $pkg") {
                    devicePolicyManager.setApplicationRestrictions(adminComponent, pkg, bundleOf(oem.optJSONObject(pkg)))
                    "managed:$pkg"
                }
            }
        }
        // offOn inverts the flag, so cameraDisabled true is recorded as "camera:off".
        step("camera") { PolicyApplyAction(this, policy, 0).invoke(); "camera:" + offOn(policy.cameraDisabled) }
        step("screen capture") { PolicyApplyAction(this, policy, 1).invoke(); "capture:" + offOn(policy.screenCaptureDisabled) }
        // Only prompt, grant and deny map to a platform policy. Any other name is skipped without
        // a step.
        val permission = PERMISSION_POLICIES[policy.permissionPolicy]
        if (permission == null) {
            skipped.add("permission policy ${policy.permissionPolicy} (unknown)")
        } else {
            step("permission policy") { SetPermissionPolicyAction(this, permission).invoke(); "permissions:${policy.permissionPolicy}" }
        }
        step("screen lock") { PolicyApplyAction(this, policy, 2).invoke(); "locktimeout:${policy.maxTimeToLockMs}" }
        applyKeyguard(policy)
        applySystemUpdates(policy)
        // Needs API 30. Below that, needs adds "user control (needs Android API 30)" to skipped.
        if (needs(Build.VERSION_CODES.R, "user control")) {
            step("user control") {
                // True restricts user control for this package alone; false runs PolicyAction kind
                // 4.
                if (policy.userControlDisabledSelf) {
                    devicePolicyManager.setUserControlDisabledPackages(adminComponent, listOf(context.packageName))
                } else {
                    PolicyAction(this, 4).invoke()
                }
                "usercontrol:" + offOn(policy.userControlDisabledSelf)
            }
        }
        applySuspensions(policy)
        step("keyboards") { PolicyApplyAction(this, policy, 3).invoke(); null }
        // Only a non-null account list sets factory reset protection, always with protection
        // enabled. A null list makes no call.
        policy.frpAccounts?.let { accounts ->
            if (needs(Build.VERSION_CODES.R, "factory reset protection")) {
                step("factory reset protection") {
                    devicePolicyManager.setFactoryResetProtectionPolicy(
                        adminComponent,
                        FactoryResetProtectionPolicy.Builder()
                            .setFactoryResetProtectionAccounts(accounts)
                            .setFactoryResetProtectionEnabled(true)
                            .build(),
                    )
                    "frp:${accounts.size} accounts"
                }
            }
        }
        step("night and VPN") {
            val outcome = NightCutPolicy.applyPolicy(context, policy)
            // An empty outcome records nothing. One containing "failed" or "not-owner" goes to
            // skipped, and any other goes to applied.
            when {
                outcome.isEmpty() -> null
                outcome.contains("failed") || outcome.contains("not-owner") -> {
                    skipped.add(outcome)
                    null
                }
                else -> outcome
            }
        }
        // The report gets a null event here; syncNow supplies its own event when it reports.
        return buildStatus(this, policy, null)
    }

    /**
     * Suspends the blockedApps set, plus installed helperOffApps while helper_off is true. This
     * package is removed last, so it is never suspended even if a list names it.
     */
    fun applySuspensions(policy: Policy) {
        val wanted = blockedApps(policy).keys.toMutableSet()
        if (prefs.prefs.getBoolean("helper_off", false)) wanted.addAll(policy.helperOffApps.filter { installed(it) })
        wanted.remove(context.packageName)
        // setPackagesSuspended returns the packages it could not change, so an empty array means
        // success. When turning a package on, a non-empty array makes reconcile record it as
        // skipped.
        reconcile("suspended_by_policy", wanted.toList(), "suspend") { pkg, on ->
            devicePolicyManager.setPackagesSuspended(adminComponent, arrayOf(pkg), on).isEmpty()
        }
    }

    fun unappliedRestrictions(policy: Policy): Collection<String> {
        // Returns the wanted restrictions that the UserManager does not report as set now; an
        // empty result means all are in force.
        val current = (context.getSystemService(Context.USER_SERVICE) as UserManager).userRestrictions
        return wantedRestrictions(policy).filter { !current.getBoolean(it, false) }
    }

    private fun wantedRestrictions(policy: Policy): List<String> {
        // During the update window, the window's lifts are taken out. This needs updateWindow to
        // be set whenever the window is reported active.
        val lifted = if (PolicyUtils.isUpdateWindowActive(context, policy)) policy.updateWindow!!.lifts else emptyList()
        // Listed restrictions too new for this API are dropped, restrictionsFor adds derived ones,
        // and duplicates go before the lifts are removed. Example: [a, b] plus [b, c] minus lift c
        // gives [a, b].
        return (policy.userRestrictions.filter { Build.VERSION.SDK_INT >= ShieldHelpers.minSdkForRestriction(it) } +
            PolicyUtils.restrictionsFor(context, policy)).distinct() - lifted.toSet()
    }

    fun listBlockableApps(policy: Policy): List<FirstLevelApp> {
        val pm = context.packageManager
        return blockedApps(policy).map { (pkg, why) ->
            val label = runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg)
            FirstLevelApp(pkg, label, why, pkg !in policy.suspendPackages)
        }.sortedBy { it.name.lowercase() }
    }

    fun register(serverUrl: String, token: String) {
        // Surrounding whitespace and every trailing slash are removed, so "host//" is stored as
        // "host".
        val url = serverUrl.trim().trimEnd('/')
        val api = ManagementApi(prefs)
        val reply = try {
            api.register(url, token.trim())
        } catch (e: HttpException) {
            // An HTTP refusal shows the server's JSON message if it is non-blank; an unparseable
            // body or blank message falls back to the generic text with the status code.
            val said = runCatching { JSONObject(e.body).optString("message") }.getOrNull()
            throw IllegalStateException(said?.takeIf { it.isNotBlank() } ?: "The server refused this enrolment code (${e.code}).", e)
        } catch (e: Exception) {
            throw IllegalStateException("Could not reach the server (${e.javaClass.simpleName}).", e)
        }
        // getString throws if deviceId or deviceSecret is missing, so nothing is saved in that
        // case. Registering clears the pending token and the orphaned flag.
        val edit = prefs.prefs.edit()
            .putString("server_url", url)
            .putString("device_id", reply.getString("deviceId"))
            .putString("device_secret", reply.getString("deviceSecret"))
            .remove("pending_token")
            .putBoolean("orphaned", false)
        // optString yields an empty string for a missing key, so childName and edition are written
        // only when present and non-blank; otherwise any older value stays.
        reply.optString("childName").takeIf { it.isNotBlank() }?.let { edit.putString("child_name", it) }
        reply.optString("edition").takeIf { it.isNotBlank() }?.let { edit.putString("edition", it) }
        edit.apply()
        prefs.setLastError(null)
        PolicyUtils.scheduleSyncWork(context)
        // A policy in the reply is applied and its version saved; the last-sync time is set either
        // way.
        api.applyPolicy(reply)?.let {
            applyPolicy(it)
            prefs.setAppliedVersion(it.version)
        }
        prefs.setLastSync(System.currentTimeMillis())
    }

    fun syncNow(prefs: AppPrefs) {
        val api = ManagementApi(prefs)
        try {
            // Supplies only the last applied version, -1 if none, for the first report. Its
            // adultLevel of -99 is the value remember treats as no level.
            val placeholder = Policy(
                "unknown", prefs.prefs.getInt("applied_version", -1), "", "active", emptyList(), true, null,
                emptyList(), emptyList(), false, emptyList(), null, null, false, false, "prompt", 0L,
                emptyList(), "hold", 120, 300, false, false, false, emptyList(), emptyList(), emptyList(),
                emptyList(), emptyList(), emptyList(), emptyList(), false, emptyList(), false, "women", null,
                false, emptyList(), null, null, null, -99, null,
            )
            // The first report uses the lists left by the previous apply. If the server answers
            // with a policy, it is applied, a second report with the fresh lists is sent, and then
            // its version is saved.
            api.syncReport(buildStatus(this, placeholder, "checked_by_hand"))?.let {
                api.syncReport(applyPolicy(it))
                prefs.setAppliedVersion(it.version)
            }
            prefs.setLastSync(System.currentTimeMillis())
            prefs.setLastError(null)
        } catch (e: HttpException) {
            // A 401 marks the device orphaned and clears the last error; other HTTP codes store a
            // refusal message. Every failure is rethrown after its error is stored.
            if (e.code == 401) {
                prefs.prefs.edit().putBoolean("orphaned", true).apply()
                prefs.setLastError(null)
            } else {
                prefs.setLastError("The parent app refused the check-in (${e.code}).")
            }
            throw e
        } catch (e: Exception) {
            prefs.setLastError("Could not reach the parent app (${e.javaClass.simpleName}).")
            throw e
        }
    }

    private fun remember(policy: Policy) {
        val edit = prefs.prefs.edit()
            .putString("current_stage", policy.stage)
            .putStringSet("helper_apps", policy.helperApps.toSet())
            .putBoolean("screen_filter_on", policy.screenFilterOn)
            .putStringSet("screen_filter_apps", policy.screenFilterApps.toSet())
            .putBoolean("face_blur_on", policy.faceBlurOn)
            .putString("face_blur_who", policy.faceBlurWho)
        // -99 means no level, so the stored adult_level keeps its earlier value.
        if (policy.adultLevel != -99) edit.putInt("adult_level", policy.adultLevel)
        edit.apply()
    }

    private fun applyRestrictions(policy: Policy) {
        val wanted = wantedRestrictions(policy)
        // Each listed restriction missing from the wanted list gets a reason: too old an API for
        // it, otherwise the update-window lift. Restrictions added by restrictionsFor are never
        // reported here.
        for (key in policy.userRestrictions) {
            if (key in wanted) continue
            val sdk = ShieldHelpers.minSdkForRestriction(key)
            skipped.add(if (Build.VERSION.SDK_INT < sdk) "$key (needs Android API $sdk)" else "$key (lifted for the update window)")
        }
        // Adding or clearing has no refusal result, so the action always returns true; only an
        // exception marks a restriction skipped.
        reconcile("restrictions_by_policy", wanted, "restriction") { key, on ->
            if (on) devicePolicyManager.addUserRestriction(adminComponent, key) else devicePolicyManager.clearUserRestriction(adminComponent, key)
            true
        }
    }

    private fun applyKiosk(policy: Policy) {
        // With the kiosk off, PolicyAction kinds 0 and 1 run in one step and nothing is recorded
        // in applied.
        if (!policy.kioskEnabled) {
            step("kiosk off") {
                PolicyAction(this, 0).invoke()
                PolicyAction(this, 1).invoke()
                null
            }
            return
        }
        step("kiosk") {
            // Read before setLockTaskPackages, so it tells whether lock task was permitted before
            // this run. PolicyAction kind 3 runs only when it was not.
            val wasOn = devicePolicyManager.isLockTaskPermitted(context.packageName)
            // This package always comes first and duplicates are dropped. The count in the label
            // leaves it out, so kioskPackages [a, b] gives "kiosk:on (2 apps)".
            val packages = (listOf(context.packageName) + policy.kioskPackages).distinct()
            devicePolicyManager.setLockTaskPackages(adminComponent, packages.toTypedArray())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PolicyAction(this, 6).invoke()
            // Makes KioskActivity the persistent preferred handler for MAIN with the HOME and
            // DEFAULT categories.
            val home = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            devicePolicyManager.addPersistentPreferredActivity(adminComponent, home, ComponentName(context, KioskActivity::class.java))
            if (!wasOn) PolicyAction(this, 3).invoke()
            "kiosk:on (${packages.size - 1} apps)"
        }
    }

    private fun applyKeyguard(policy: Policy) {
        var flags = 0
        // Known names are ORed into one mask, and each unknown one is skipped. Example: ["camera",
        // "x"] sets only the secure camera bit, skips "keyguard x (unknown)" and records
        // "keyguard:camera".
        for (name in policy.keyguardFeaturesDisabled) {
            val flag = KEYGUARD_FEATURES[name]
            if (flag == null) skipped.add("keyguard $name (unknown)") else flags = flags or flag
        }
        step("keyguard") {
            // The mask is set even when it is 0, which turns every feature back on; that case
            // records nothing in applied.
            devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, flags)
            if (flags == 0) null else "keyguard:" + policy.keyguardFeaturesDisabled.filter { it in KEYGUARD_FEATURES }.joinToString("+")
        }
    }

    private fun applySystemUpdates(policy: Policy) {
        // hold and postpone share the postpone policy, and none passes null to clear any policy.
        // An unknown mode is skipped and returns before any call.
        val update = when (policy.systemUpdateMode) {
            "automatic" -> SystemUpdatePolicy.createAutomaticInstallPolicy()
            "windowed" -> SystemUpdatePolicy.createWindowedInstallPolicy(policy.updateWindowStart, policy.updateWindowEnd)
            "hold", "postpone" -> SystemUpdatePolicy.createPostponeInstallPolicy()
            "none" -> null
            else -> {
                skipped.add("system updates ${policy.systemUpdateMode} (unknown)")
                return
            }
        }
        step("system updates") {
            devicePolicyManager.setSystemUpdatePolicy(adminComponent, update)
            "updates:${policy.systemUpdateMode}"
        }
    }

    /** Packages this policy suspends, each with the reason shown to the person. */
    private fun blockedApps(policy: Policy): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // With suspension off the result is empty, so applySuspensions turns off every suspension
        // stored earlier.
        if (!policy.suspensionEnabled) return out
        val pm = context.packageManager
        val launchable = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName }.distinct()
        for (pkg in policy.suspendPackages) out[pkg] = "on the level's list"
        // putIfAbsent lets the first reason win, so a package on both suspendPackages and
        // suspendChosen is reported as on the level's list.
        for (pkg in policy.suspendChosen) out.putIfAbsent(pkg, "chosen")
        if (policy.suspendBrowsers) {
            // Every app that handles a plain http view intent counts as a browser.
            pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")), 0)
                .map { it.activityInfo.packageName }
                .forEach { out.putIfAbsent(it, "web browser") }
        }
        if (policy.suspendNameWords.isNotEmpty()) {
            for (pkg in launchable) {
                val label = runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault("")
                // Matches each word case-insensitively against the package name and the label; the
                // first matching word in list order is the reason shown.
                val word = policy.suspendNameWords.firstOrNull { pkg.contains(it, true) || label.contains(it, true) }
                if (word != null) out.putIfAbsent(pkg, "name has \"$word\"")
            }
        }
        // These packages override every reason, and packages that are not installed are dropped
        // last.
        val kept = policy.suspendKeep + policy.suspendExceptions + policy.helperApps +
            (policy.permittedKeyboards ?: emptyList()) + context.packageName
        for (pkg in kept) out.remove(pkg)
        out.keys.retainAll { installed(it) }
        return out
    }

    /** Turns [action] on for [wanted] and off for what the last policy had under [key] and this one lacks. */
    private fun reconcile(key: String, wanted: List<String>, name: String, action: (String, Boolean) -> Boolean) {
        // The set stored under key lists what earlier runs turned on. Example: before {a, b} and
        // wanted [b, c] turn b and c on and a off.
        val before = prefs.prefs.getStringSet(key, emptySet()).orEmpty()
        val done = LinkedHashSet<String>()
        for (pkg in wanted) {
            step("$name $pkg") {
                // A false from action counts as a refusal; the package is then skipped and left
                // out of the stored set.
                if (!action(pkg, true)) throw IllegalStateException("refused by platform")
                done.add(pkg)
                "$name:$pkg"
            }
        }
        for (pkg in before - wanted.toSet()) {
            // Added before its off step and removed only on success, so a package whose off call
            // throws stays stored and is tried again next run.
            done.add(pkg)
            step("un$name $pkg") {
                action(pkg, false)
                done.remove(pkg)
                null
            }
        }
        prefs.prefs.edit().putStringSet(key, done).apply()
    }

    /**
     * Any exception from the lookup, such as for an unknown package, counts as not installed.
     */
    private fun installed(pkg: String) = runCatching { context.packageManager.getApplicationInfo(pkg, 0) }.isSuccess

    private fun needs(sdk: Int, name: String): Boolean {
        if (Build.VERSION.SDK_INT >= sdk) return true
        // Records the reason in skipped itself, so callers only branch on the result.
        skipped.add("$name (needs Android API $sdk)")
        return false
    }

    private fun step(name: String, block: () -> String?) {
        try {
            // A null result records nothing. An Exception records the step name with its message,
            // or with the class name when the message is null; Errors are not caught.
            block()?.let { applied.add(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Could not apply $name", e)
            skipped.add("$name (${e.message ?: e.javaClass.simpleName})")
        }
    }

    private fun bundleOf(json: JSONObject?): Bundle {
        val bundle = Bundle()
        // A null object gives an empty Bundle. Int is tested before Long and Long before Number,
        // so only other numbers become doubles.
        if (json == null) return bundle
        for (key in json.keys()) {
            when (val value = json.get(key)) {
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Number -> bundle.putDouble(key, value.toDouble())
                is JSONObject -> bundle.putBundle(key, bundleOf(value))
                is JSONArray -> if ((0 until value.length()).all { value.opt(it) is JSONObject }) {
                    bundle.putParcelableArray(key, Array(value.length()) { bundleOf(value.getJSONObject(it)) })
                } else {
                    bundle.putStringArray(key, Array(value.length()) { value.optString(it) })
                }
                // JSON null values are left out; strings and any other type go in through
                // toString.
                JSONObject.NULL -> {}
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    private fun onOff(on: Boolean) = if (on) "on" else "off"

    /**
     * For flags that disable something, so true is reported as off.
     */
    private fun offOn(disabled: Boolean) = if (disabled) "off" else "on"

    companion object {
        private const val TAG = "DorraBex"
        private const val CHROME = "com.android.chrome"

        /**
         * The only permission policy names accepted; applyPolicy skips any other.
         */
        private val PERMISSION_POLICIES = mapOf(
            "prompt" to DevicePolicyManager.PERMISSION_POLICY_PROMPT,
            "grant" to DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT,
            "deny" to DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY,
        )

        /**
         * Names accepted in keyguardFeaturesDisabled; all maps to the platform's every-feature
         * mask.
         */
        private val KEYGUARD_FEATURES = mapOf(
            "widgets" to DevicePolicyManager.KEYGUARD_DISABLE_WIDGETS_ALL,
            "camera" to DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA,
            "notifications" to DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS,
            "unredacted_notifications" to DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS,
            "trust_agents" to DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS,
            "fingerprint" to DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT,
            "face" to DevicePolicyManager.KEYGUARD_DISABLE_FACE,
            "iris" to DevicePolicyManager.KEYGUARD_DISABLE_IRIS,
            "all" to DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL,
        )

        /** The status report: the last apply's lists, this device's state and [event]. */
        @JvmStatic
        fun buildStatus(applier: DevicePolicyApplier, policy: Policy, event: String?): SyncReport {
            val context = applier.context
            val owner = applier.isDeviceOwner()
            val pending: SystemUpdateInfo? =
                if (owner) runCatching { applier.devicePolicyManager.getPendingSystemUpdate(applier.adminComponent) }.getOrNull() else null
            // Launchable packages, deduplicated and sorted, make up the reported app list.
            val installed = context.packageManager
                .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.activityInfo.packageName }.distinct().sorted()
            // The lists are copied, so a later applyPolicy clearing them does not change this
            // report. A null pending update gives a null time and false for the patch flag.
            return SyncReport(
                policy.version,
                applier.applied.toList(),
                applier.skipped.toList(),
                applier.privateDnsResult,
                owner,
                event,
                Build.FINGERPRINT,
                Build.VERSION.SECURITY_PATCH,
                false,
                null,
                pending?.receivedTime,
                pending?.securityPatchState == SystemUpdateInfo.SECURITY_PATCH_STATE_TRUE,
                applier.prefs.prefs.getString("oem_feedback", null),
                installed,
            )
        }
    }
}
