/*
 * Part of the stand-in for the management server (see ManagementServer): one adult account as the
 * server keeps it in memory, its state object in the field names that app.policy.PolicyParser reads
 * ("adult" in replies), and the policy that follows from that state in the field names that
 * app.policy.PolicyDecoder reads.
 */
package com.dorrabex.standin;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one adult account's settings in mutable fields, which ManagementServer changes through
 * these methods or by setting fields directly, and turns them into two JSON objects: state(now)
 * for the app's account screen and policy(at, now) for the device. Raising the level, or lowering
 * it while waitHours is 0 or less, takes effect at once and drops any queued level change. Any
 * other lowering is queued in pending with effectiveAt = now + waitHours hours (24 hours gives
 * 86,400,000 ms later). Neither state nor policy applies due changes, so callers run applyDue(now)
 * first, and each change it applies increments version.
 */
final class AdultAccount {
    static final String[][] LEVELS = {
        {"Open", "Only the apps and sites you block yourself are blocked."},
        {"Family filter", "Safe search and the family filter for web sites; the private DNS setting is locked."},
        {"Locked settings", "Also no factory reset, safe boot or apps from unknown sources; blocked apps can be updated in an update window."},
        {"Strict", "Also web browsers are blocked and apps can be installed only in an update window."},
    };
    private static final List<String> WINDOW_LIFTS = List.of("no_install_apps", "no_install_unknown_sources");

    final ManagementServer server;
    final String email;
    final String password;
    final String confirmToken;
    boolean confirmed;
    int level;
    int version = 1;
    final Map<String, String> blockedApps = new LinkedHashMap<>();
    final Map<String, String> exceptions = new LinkedHashMap<>();
    final Set<String> blockedCategories = new LinkedHashSet<>();
    final Map<String, List<String>> categoryExclusions = new LinkedHashMap<>();
    final List<String> approvedSites = new ArrayList<>();
    String nightStart;
    String nightEnd;
    final Map<String, String> nightAllowed = new LinkedHashMap<>();
    boolean faceBlurOn;
    String faceBlurWho = "women";
    boolean screenFilterOn;
    long updateUntil;
    final List<JSONObject> pending = new ArrayList<>();
    long nextChangeId = 1;
    JSONObject keyHolder;
    JSONObject tryOut;
    String authSecret;
    String authCode;
    boolean authOn;
    final List<String> backupCodes = new ArrayList<>();
    List<String> installed = new ArrayList<>();

    AdultAccount(ManagementServer server, String email, String password, String confirmToken) {
        this.server = server;
        this.email = email;
        this.password = password;
        this.confirmToken = confirmToken;
    }

    /** Puts in force the pending changes whose time has come. */
    void applyDue(long now) {
        for (Iterator<JSONObject> it = pending.iterator(); it.hasNext(); ) {
            JSONObject change = it.next();
            if (change.optLong("effectiveAt") > now) continue;
            level = change.optInt("level", level);
            it.remove();
            version++;
        }
    }

    void raiseLevel(int target, JSONObject keep, long now) throws JSONException {
        checkLevel(target);
        for (Iterator<String> it = keep.keys(); it.hasNext(); ) {
            String pkg = it.next();
            if (keep.optBoolean(pkg, false)) exceptions.put(pkg, "");
        }
        if (target >= level || server.waitHours <= 0) {
            level = target;
            pending.removeIf(c -> c.has("level"));
        } else {
            long at = now + server.waitHours * 3_600_000L;
            pending.add(new JSONObject().put("id", nextChangeId++).put("level", target)
                    .put("summary", "Lower the protection to level " + target + " (" + LEVELS[target][0] + ")")
                    .put("effectiveAt", at).put("effectiveText", "from " + timeText(at)));
        }
    }

    static void checkLevel(int target) {
        if (target < 0 || target >= LEVELS.length) {
            throw new ManagementServer.Refusal(400, "bad_level", "There is no level " + target + ".");
        }
    }

    void blockApps(JSONArray apps, JSONArray categories, JSONObject keep) throws JSONException {
        for (int i = 0; apps != null && i < apps.length(); i++) {
            String pkg = apps.optString(i).trim();
            if (pkg.isEmpty()) continue;
            blockedApps.put(pkg, "");
            exceptions.remove(pkg);
        }
        for (int i = 0; categories != null && i < categories.length(); i++) {
            String name = categories.optString(i);
            if (!server.categories.containsKey(name)) {
                throw new ManagementServer.Refusal(400, "bad_category", "There is no kind of app called " + name + ".");
            }
            blockedCategories.add(name);
        }
        for (Iterator<String> it = keep.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray kept = keep.optJSONArray(name);
            List<String> list = new ArrayList<>();
            for (int i = 0; kept != null && i < kept.length(); i++) {
                list.add(kept.optString(i));
                exceptions.put(kept.optString(i), "");
            }
            categoryExclusions.put(name, list);
        }
    }

    void suspendAgain(JSONArray packages) {
        for (int i = 0; packages != null && i < packages.length(); i++) {
            String pkg = packages.optString(i);
            exceptions.remove(pkg);
            for (List<String> kept : categoryExclusions.values()) kept.remove(pkg);
        }
    }

    void setNightCut(String start, String end, JSONArray allowed) {
        if (!start.matches("\\d{1,2}:\\d{2}") || !end.matches("\\d{1,2}:\\d{2}")) {
            throw new ManagementServer.Refusal(400, "bad_time", "The night window needs a start and an end time (hh:mm).");
        }
        nightStart = start;
        nightEnd = end;
        nightAllowed.clear();
        for (int i = 0; allowed != null && i < allowed.length(); i++) {
            JSONObject app = allowed.optJSONObject(i);
            if (app != null && !app.optString("package").isEmpty()) {
                nightAllowed.put(app.optString("package"), app.optString("name", ""));
            }
        }
    }

    /** The approved sites that the family filter blocks anyway. */
    List<String> setApprovedSites(JSONArray sites) {
        approvedSites.clear();
        List<String> filtered = new ArrayList<>();
        for (int i = 0; sites != null && i < sites.length(); i++) {
            String site = sites.optString(i).trim().toLowerCase(Locale.ROOT);
            if (site.isEmpty() || approvedSites.contains(site)) continue;
            approvedSites.add(site);
            if (level >= 1 && familyBlocks(site)) filtered.add(site);
        }
        return filtered;
    }

    private boolean familyBlocks(String site) {
        for (String name : server.filterNames) {
            if (site.equals(name) || site.endsWith("." + name)) return true;
        }
        return false;
    }

    void openUpdateWindow(long now) {
        if (level < 2) {
            throw new ManagementServer.Refusal(409, "not_available", "The update window is not available at this level.");
        }
        updateUntil = now + server.updateMinutes * 60_000L;
    }

    void setKeyHolder(String mail, long now) throws JSONException {
        if (mail == null || !mail.contains("@")) {
            throw new ManagementServer.Refusal(400, "bad_email", "Type the key holder's e-mail address.");
        }
        if (keyHolder != null && keyHolder.optBoolean("active")) {
            keyHolder.put("nextEmail", mail).put("nextAccepted", false)
                    .put("nextWhen", timeText(now + server.waitHours * 3_600_000L));
        } else {
            keyHolder = new JSONObject().put("email", mail).put("active", false).put("inviteExpired", false)
                    .put("googleAvailable", false);
        }
        server.mail(mail, email + " asks you to hold the key of their protection.");
    }

    void resendKeyHolder() throws JSONException {
        if (keyHolder == null) throw new ManagementServer.Refusal(409, "no_key_holder", "There is no key holder to invite.");
        keyHolder.put("inviteExpired", false);
        String to = keyHolder.optString("nextEmail", "");
        server.mail(to.isEmpty() ? keyHolder.optString("email") : to, email + " asks you again to hold the key of their protection.");
    }

    JSONObject state(long now) throws JSONException {
        JSONArray levels = new JSONArray();
        for (int i = 0; i < LEVELS.length; i++) {
            levels.put(new JSONObject().put("level", i).put("name", LEVELS[i][0]).put("summary", LEVELS[i][1]));
        }
        JSONArray categories = new JSONArray();
        for (Map.Entry<String, List<String>> c : server.categories.entrySet()) {
            Map<String, String> apps = new LinkedHashMap<>();
            for (String pkg : installed) if (matches(pkg, c.getValue())) apps.put(pkg, "");
            categories.put(new JSONObject().put("name", c.getKey()).put("apps", apps(apps)));
        }
        JSONObject exclusions = new JSONObject();
        for (Map.Entry<String, List<String>> e : categoryExclusions.entrySet()) exclusions.put(e.getKey(), new JSONArray(e.getValue()));
        JSONObject state = new JSONObject()
                .put("email", email).put("level", level).put("levels", levels)
                .put("waitHours", server.waitHours).put("serverTime", now).put("timeZone", ZoneId.systemDefault().getId())
                .put("appCategories", categories).put("blockedCategories", new JSONArray(blockedCategories))
                .put("categoryExclusions", exclusions).put("blockedApps", apps(blockedApps))
                .put("appExceptions", apps(exceptions)).put("approvedSites", new JSONArray(approvedSites))
                .put("pending", new JSONArray(pending))
                .put("updateWindow", new JSONObject().put("available", level >= 2).put("minutes", server.updateMinutes)
                        .put("until", updateUntil).put("apps", apps(blockedApps)))
                .put("faceBlurOn", faceBlurOn).put("faceBlurWho", faceBlurWho).put("screenFilterOn", screenFilterOn)
                .put("authenticator", authOn);
        if (nightStart != null) {
            state.put("nightCut", new JSONObject().put("start", nightStart).put("end", nightEnd).put("allowed", apps(nightAllowed)));
        }
        if (keyHolder != null) state.put("keyHolder", keyHolder);
        if (tryOut != null) state.put("tryOut", tryOut);
        return state;
    }

    /** The policy that the account's state gives at the given level. */
    JSONObject policy(int at, long now) throws JSONException {
        List<String> restrictions = new ArrayList<>();
        if (at >= 1) restrictions.add("no_config_private_dns");
        if (at >= 2) restrictions.addAll(List.of("no_factory_reset", "no_safe_boot", "no_install_unknown_sources"));
        if (at >= 3) restrictions.add("no_install_apps");
        List<String> fixed = new ArrayList<>();
        for (int i = 1; i <= at; i++) fixed.addAll(server.levelApps.getOrDefault(i, List.of()));
        List<String> words = new ArrayList<>();
        for (String name : blockedCategories) words.addAll(server.categories.getOrDefault(name, List.of()));
        JSONObject policy = new JSONObject()
                .put("id", "level-" + at).put("version", version).put("displayName", LEVELS[at][0]).put("stage", "active")
                .put("adultLevel", at).put("userRestrictions", new JSONArray(restrictions))
                .put("userControlDisabledSelf", at >= 2).put("suspensionEnabled", true).put("suspendBrowsers", at >= 3)
                .put("suspendPackages", new JSONArray(fixed)).put("suspendChosen", new JSONArray(blockedApps.keySet()))
                .put("suspendExceptions", new JSONArray(exceptions.keySet())).put("suspendNameWords", new JSONArray(words))
                .put("screenFilterOn", screenFilterOn).put("faceBlurOn", faceBlurOn).put("faceBlurWho", faceBlurWho);
        if (!approvedSites.isEmpty()) {
            policy.put("chromeRestrictions", new JSONObject().put("URLAllowlist", new JSONArray(approvedSites)));
        }
        if (nightStart != null) {
            policy.put("autoTimeRequired", true).put("nightCut", new JSONObject().put("start", nightStart).put("end", nightEnd)
                    .put("timeZone", ZoneId.systemDefault().getId()).put("allowed", new JSONArray(nightAllowed.keySet())));
        }
        if (updateUntil > now) {
            List<String> apps = new ArrayList<>(blockedApps.keySet());
            apps.addAll(fixed);
            List<String> lifts = new ArrayList<>(restrictions);
            lifts.retainAll(WINDOW_LIFTS);
            policy.put("updateWindow", new JSONObject().put("until", updateUntil)
                    .put("stores", new JSONArray(List.of("com.android.vending")))
                    .put("apps", new JSONArray(apps)).put("lifts", new JSONArray(lifts)));
        }
        if (at >= 1 && server.filterDnsHost != null) {
            policy.put("privateDnsHost", server.filterDnsHost);
            if (!server.filterUpstream.isEmpty()) {
                List<String> names = new ArrayList<>(server.filterNames);
                names.removeAll(approvedSites);
                policy.put("filterVpn", new JSONObject().put("lockdown", true).put("blocked", new JSONArray())
                        .put("upstream", new JSONArray(server.filterUpstream)).put("blockedNames", new JSONArray(names))
                        .put("safeSearch", true));
            }
        }
        return policy;
    }

    private static boolean matches(String pkg, List<String> words) {
        for (String word : words) if (pkg.toLowerCase(Locale.ROOT).contains(word)) return true;
        return false;
    }

    private static JSONArray apps(Map<String, String> apps) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> e : apps.entrySet()) out.put(new JSONObject().put("package", e.getKey()).put("name", e.getValue()));
        return out;
    }

    private static String timeText(long at) {
        return DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH)
                .format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
    }
}
