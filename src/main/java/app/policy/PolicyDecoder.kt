/*
 * Turns the server's policy JSON into a Policy. Each key has the name of the Policy field it fills;
 * a missing key takes the value the placeholder policy uses.
 */
package app.policy

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every read uses an opt call, so a missing key yields the default shown instead of throwing. The
 * arguments are positional and must stay in the order of Policy's constructor.
 */
object PolicyDecoder {
    @JvmStatic
    fun decode(json: JSONObject): Policy = Policy(
        json.optString("id", "unknown"),
        json.optInt("version", -1),
        json.optString("displayName", ""),
        json.optString("stage", "active"),
        strings(json.optJSONArray("userRestrictions")),
        json.optBoolean("backupServiceEnabled", true),
        text(json, "privateDnsHost"),
        strings(json.optJSONArray("hiddenPackages")),
        strings(json.optJSONArray("protectedPackages")),
        json.optBoolean("kioskEnabled", false),
        strings(json.optJSONArray("kioskPackages")),
        json.optJSONObject("chromeRestrictions"),
        json.optJSONObject("oemConfig"),
        json.optBoolean("cameraDisabled", false),
        json.optBoolean("screenCaptureDisabled", false),
        json.optString("permissionPolicy", "prompt"),
        json.optLong("maxTimeToLockMs", 0L),
        strings(json.optJSONArray("keyguardFeaturesDisabled")),
        json.optString("systemUpdateMode", "hold"),
        json.optInt("updateWindowStart", 120),
        json.optInt("updateWindowEnd", 300),
        json.optBoolean("userControlDisabledSelf", false),
        json.optBoolean("suspensionEnabled", false),
        json.optBoolean("suspendBrowsers", false),
        strings(json.optJSONArray("suspendPackages")),
        strings(json.optJSONArray("suspendChosen")),
        strings(json.optJSONArray("suspendKeep")),
        strings(json.optJSONArray("suspendExceptions")),
        strings(json.optJSONArray("suspendNameWords")),
        strings(json.optJSONArray("helperApps")),
        strings(json.optJSONArray("helperOffApps")),
        json.optBoolean("screenFilterOn", false),
        strings(json.optJSONArray("screenFilterApps")),
        json.optBoolean("faceBlurOn", false),
        json.optString("faceBlurWho", "women"),
        json.optJSONObject("nightCut")?.let {
            // optString without a fallback gives "" for a missing start, end or timeZone.
            Window(it.optString("start"), it.optString("end"), it.optString("timeZone"), strings(it.optJSONArray("allowed")))
        },
        json.optBoolean("autoTimeRequired", false),
        strings(json.optJSONArray("nightRestrictions")),
        json.optJSONArray("permittedKeyboards")?.let { strings(it) },
        json.optJSONObject("updateWindow")?.let {
            // A missing until reads as 0.
            PolicyUpdateWindow(it.optLong("until", 0L), strings(it.optJSONArray("stores")), strings(it.optJSONArray("apps")), strings(it.optJSONArray("lifts")))
        },
        json.optJSONArray("frpAccounts")?.let { strings(it) },
        json.optInt("adultLevel", -99),
        json.optJSONObject("filterVpn")?.let {
            // Built only when filterVpn is present, and its two flags default to false.
            FilterVpnSettings(
                it.optBoolean("lockdown", false),
                strings(it.optJSONArray("blocked")),
                strings(it.optJSONArray("upstream")),
                strings(it.optJSONArray("blockedNames")),
                it.optBoolean("safeSearch", false),
            )
        },
    )

    /**
     * isNull is true for a missing key as well as a JSON null, so both give null, and a blank
     * string also gives null. Other values are returned untrimmed, so " x" stays " x".
     */
    private fun text(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.optString(key).takeIf { it.isNotBlank() }

    /**
     * Blank entries are dropped and the rest keep their order, so ["a", "", " ", "b"] gives ["a",
     * "b"].
     */
    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { i -> array.optString(i).takeIf { it.isNotBlank() } }
}
