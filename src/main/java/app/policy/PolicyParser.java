/*
 * Reads policy settings on demand from a JSON object, building each typed view fresh on every
 * getter call with nothing cached. Missing arrays or objects yield empty lists or maps, or fixed
 * defaults, rather than errors. Non-object entries in object arrays are skipped, and app entries
 * become (package, name) Pairs. localTime is the local clock reading taken alongside root and is
 * used only to estimate server time. Statically it also turns JSON text into a Policy through
 * PolicyDecoder, and holds two fixed MAC sets and a MAC pattern.
 */
package app.policy;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PolicyParser {

    public static final Set<String> trustedMacs = SetsKt.setOf("00:00:5e:00:53:01");

    public static final Set<String> blockedMacs = SetsKt.setOf("00:00:5e:00:53:02");

    /** A lower-case, colon-separated MAC address. */
    public static final Regex macPattern = new Regex("^([0-9a-f]{2}:){5}[0-9a-f]{2}$");

    /**
     * JSON syntax errors and decoder failures are caught together. The result is null when decoded is
     * a Result.Failure, and the decoded Policy otherwise.
     */
    public static Policy parse(String jsonText) {
        Object decoded;
        try {
            decoded = PolicyDecoder.decode(new JSONObject(jsonText));
        } catch (Throwable th) {
            decoded = ResultKt.createFailure(th);
        }
        return (Policy) (decoded instanceof Result.Failure ? null : decoded);
    }

    public final JSONObject root;

    /**
     * Local time in milliseconds when root was obtained; it is the baseline subtracted from the
     * policy's serverTime.
     */
    public final long localTime;

    public PolicyParser(JSONObject root, long localTime) {
        this.root = root;
        this.localTime = localTime;
    }

    public final List getAppCategories() {
        List empty = EmptyList.INSTANCE;
        // Each element must be an object; a category's name defaults to the empty string through
        // optString, and a category with no apps array gets an empty list.
        JSONArray categories = this.root.optJSONArray("appCategories");
        if (categories != null) {
            IntProgression indices = RangesKt.until(0, categories.length());
            ArrayList<JSONObject> objects = new ArrayList<>();
            Iterator it = indices.iterator();
            // Iterates the array's indices; optJSONObject returns null for non-object elements, so
            // they are dropped before mapping.
            while (it.hasNext()) {
                JSONObject item = categories.optJSONObject(((IntProgressionIterator) it).nextInt());
                if (item != null) {
                    objects.add(item);
                }
            }
            ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(objects, 10));
            for (JSONObject category : objects) {
                JSONArray appArray = category.optJSONArray("apps");
                String name = category.optString("name");
                Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
                List apps;
                if (appArray == null) {
                    apps = empty;
                } else {
                    IntProgression appIndices = RangesKt.until(0, appArray.length());
                    ArrayList<JSONObject> appObjects = new ArrayList<>();
                    Iterator appIterator = appIndices.iterator();
                    while (appIterator.hasNext()) {
                        JSONObject appItem = appArray.optJSONObject(((IntProgressionIterator) appIterator).nextInt());
                        if (appItem != null) {
                            appObjects.add(appItem);
                        }
                    }
                    ArrayList appPairs = new ArrayList(CollectionsKt.collectionSizeOrDefault(appObjects, 10));
                    apps = appPairs;
                    for (JSONObject app : appObjects) {
                        // The display name falls back to the package when "name" is missing, so
                        // {"package":"p"} becomes ("p", "p"); a missing package yields the empty
                        // string.
                        appPairs.add(new Pair(app.optString("package"), app.optString("name", app.optString("package"))));
                    }
                }
                result.add(new Category(name, apps));
            }
            return result;
        }
        return empty;
    }

    /**
     * Returns (package, name) Pairs from appExceptions, with the same skipping and name fallback
     * as the other app lists.
     */
    public final List getAppExceptions() {
        List empty = EmptyList.INSTANCE;
        JSONArray array = this.root.optJSONArray("appExceptions");
        if (array == null) {
            return empty;
        }
        IntProgression indices = RangesKt.until(0, array.length());
        ArrayList<JSONObject> objects = new ArrayList<>();
        Iterator indexIterator = indices.iterator();
        while (indexIterator.hasNext()) {
            JSONObject item = array.optJSONObject(((IntProgressionIterator) indexIterator).nextInt());
            if (item != null) {
                objects.add(item);
            }
        }
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(objects, 10));
        Iterator it = objects.iterator();
        while (it.hasNext()) {
            JSONObject entry = (JSONObject) it.next();
            result.add(new Pair(entry.optString("package"), entry.optString("name", entry.optString("package"))));
        }
        return result;
    }

    /**
     * Non-string entries are turned into text by optString, and null or missing ones become the
     * empty string.
     */
    public final List getApprovedSites() {
        List empty = EmptyList.INSTANCE;
        JSONArray array = this.root.optJSONArray("approvedSites");
        if (array == null) {
            return empty;
        }
        IntProgression indices = RangesKt.until(0, array.length());
        ArrayList strings = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator it = indices.iterator();
        while (it.hasNext()) {
            strings.add(array.optString(((IntProgressionIterator) it).nextInt()));
        }
        ArrayList result = new ArrayList();
        for (Object obj : strings) {
            String site = (String) obj;
            Intrinsics.checkNotNull(site);
            // Drops empty and whitespace-only entries, so ["a", "", " "] yields ["a"].
            if (!StringsKt.isBlank(site)) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Returns (package, name) Pairs from blockedApps, skipping elements that are not objects.
     */
    public final List getBlockedApps() {
        List empty = EmptyList.INSTANCE;
        JSONArray array = this.root.optJSONArray("blockedApps");
        if (array == null) {
            return empty;
        }
        IntProgression indices = RangesKt.until(0, array.length());
        ArrayList<JSONObject> objects = new ArrayList<>();
        Iterator indexIterator = indices.iterator();
        while (indexIterator.hasNext()) {
            JSONObject item = array.optJSONObject(((IntProgressionIterator) indexIterator).nextInt());
            if (item != null) {
                objects.add(item);
            }
        }
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(objects, 10));
        Iterator it = objects.iterator();
        while (it.hasNext()) {
            JSONObject entry = (JSONObject) it.next();
            result.add(new Pair(entry.optString("package"), entry.optString("name", entry.optString("package"))));
        }
        return result;
    }

    /**
     * Same as getApprovedSites but for blockedCategories: a list of strings with blank entries
     * dropped.
     */
    public final List getBlockedCategories() {
        List empty = EmptyList.INSTANCE;
        JSONArray array = this.root.optJSONArray("blockedCategories");
        if (array == null) {
            return empty;
        }
        IntProgression indices = RangesKt.until(0, array.length());
        ArrayList strings = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator it = indices.iterator();
        while (it.hasNext()) {
            strings.add(array.optString(((IntProgressionIterator) it).nextInt()));
        }
        ArrayList result = new ArrayList();
        for (Object obj : strings) {
            String category = (String) obj;
            Intrinsics.checkNotNull(category);
            if (!StringsKt.isBlank(category)) {
                result.add(obj);
            }
        }
        return result;
    }

    public final Map getCategoryExclusions() {
        JSONObject exclusions = this.root.optJSONObject("categoryExclusions");
        if (exclusions == null) {
            return Collections.emptyMap();
        }
        Iterator keys = exclusions.keys();
        Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
        // Snapshots the keys into a list first so the map can be sized before it is filled.
        Iterable keyList = SequencesKt.toList(SequencesKt.asSequence(keys));
        // Capacity never goes below 16; the LinkedHashMap keeps the keys in the order the JSON
        // object returned them.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(keyList, 10));
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap result = new LinkedHashMap(capacity);
        for (Object key : keyList) {
            JSONArray array = exclusions.optJSONArray((String) key);
            List values;
            // A key whose value is not an array maps to an empty list. Unlike the site and
            // category lists, blank strings are kept here.
            if (array == null) {
                values = EmptyList.INSTANCE;
            } else {
                IntProgression indices = RangesKt.until(0, array.length());
                ArrayList strings = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                Iterator it = indices.iterator();
                while (it.hasNext()) {
                    strings.add(array.optString(((IntProgressionIterator) it).nextInt()));
                }
                values = strings;
            }
            result.put(key, values);
        }
        return result;
    }

    /**
     * Missing or non-numeric "level" gives 0.
     */
    public final int getLevel() {
        return this.root.optInt("level", 0);
    }

    public final List getLevels() {
        List empty = EmptyList.INSTANCE;
        JSONArray array = this.root.optJSONArray("levels");
        if (array == null) {
            return empty;
        }
        IntProgression indices = RangesKt.until(0, array.length());
        ArrayList<JSONObject> objects = new ArrayList<>();
        Iterator indexIterator = indices.iterator();
        while (indexIterator.hasNext()) {
            JSONObject item = array.optJSONObject(((IntProgressionIterator) indexIterator).nextInt());
            if (item != null) {
                objects.add(item);
            }
        }
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(objects, 10));
        Iterator it = objects.iterator();
        while (it.hasNext()) {
            JSONObject entry = (JSONObject) it.next();
            // Missing numeric fields read as 0 and missing text as the empty string; the Level
            // constructor takes name first, then level, then summary.
            int level = entry.optInt("level");
            String name = entry.optString("name");
            Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
            String summary = entry.optString("summary");
            Intrinsics.checkNotNullExpressionValue(summary, "optString(...)");
            result.add(new Level(name, level, summary));
        }
        return result;
    }

    /**
     * Returns null, not a default window, when "nightCut" is absent, so callers must check before
     * use.
     */
    public final NightWindow getNightCut() {
        JSONObject nightCut = this.root.optJSONObject("nightCut");
        if (nightCut == null) {
            return null;
        }
        List allowed = EmptyList.INSTANCE;
        JSONArray array = nightCut.optJSONArray("allowed");
        if (array != null) {
            IntProgression indices = RangesKt.until(0, array.length());
            ArrayList<JSONObject> objects = new ArrayList<>();
            Iterator it = indices.iterator();
            while (it.hasNext()) {
                JSONObject item = array.optJSONObject(((IntProgressionIterator) it).nextInt());
                if (item != null) {
                    objects.add(item);
                }
            }
            ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(objects, 10));
            for (JSONObject entry : objects) {
                result.add(new Pair(entry.optString("package"), entry.optString("name", entry.optString("package"))));
            }
            allowed = result;
        }
        // start and end are read as plain strings with no parsing or validation, and default to
        // the empty string.
        String start = nightCut.optString("start");
        Intrinsics.checkNotNullExpressionValue(start, "optString(...)");
        String end = nightCut.optString("end");
        Intrinsics.checkNotNullExpressionValue(end, "optString(...)");
        return new NightWindow(start, end, allowed);
    }

    public final List getPending() {
        List empty = EmptyList.INSTANCE;
        JSONArray array = this.root.optJSONArray("pending");
        if (array == null) {
            return empty;
        }
        IntProgression indices = RangesKt.until(0, array.length());
        ArrayList<JSONObject> objects = new ArrayList<>();
        Iterator indexIterator = indices.iterator();
        while (indexIterator.hasNext()) {
            JSONObject item = array.optJSONObject(((IntProgressionIterator) indexIterator).nextInt());
            if (item != null) {
                objects.add(item);
            }
        }
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(objects, 10));
        Iterator it = objects.iterator();
        while (it.hasNext()) {
            JSONObject entry = (JSONObject) it.next();
            // id and effectiveAt default to 0 when missing; Change takes id and effectiveAt before
            // the two strings.
            long id = entry.optLong("id");
            String summary = entry.optString("summary");
            Intrinsics.checkNotNullExpressionValue(summary, "optString(...)");
            long effectiveAt = entry.optLong("effectiveAt");
            String effectiveText = entry.optString("effectiveText");
            Intrinsics.checkNotNullExpressionValue(effectiveText, "optString(...)");
            result.add(new Change(id, effectiveAt, summary, effectiveText));
        }
        return result;
    }

    /**
     * Returns (package, name) Pairs from screenFilterExtraApps with the usual name fallback.
     */
    public final List getScreenFilterExtraApps() {
        List empty = EmptyList.INSTANCE;
        JSONArray array = this.root.optJSONArray("screenFilterExtraApps");
        if (array == null) {
            return empty;
        }
        IntProgression indices = RangesKt.until(0, array.length());
        ArrayList<JSONObject> objects = new ArrayList<>();
        Iterator indexIterator = indices.iterator();
        while (indexIterator.hasNext()) {
            JSONObject item = array.optJSONObject(((IntProgressionIterator) indexIterator).nextInt());
            if (item != null) {
                objects.add(item);
            }
        }
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(objects, 10));
        Iterator it = objects.iterator();
        while (it.hasNext()) {
            JSONObject entry = (JSONObject) it.next();
            result.add(new Pair(entry.optString("package"), entry.optString("name", entry.optString("package"))));
        }
        return result;
    }

    public final String getTimeZone() {
        // Empty string when absent, so callers cannot tell a missing zone from an empty one.
        String timeZone = this.root.optString("timeZone");
        Intrinsics.checkNotNullExpressionValue(timeZone, "optString(...)");
        return timeZone;
    }

    public final UpdateWindow getUpdateWindow() {
        List apps;
        JSONObject window = this.root.optJSONObject("updateWindow");
        List empty = EmptyList.INSTANCE;
        if (window == null) {
            // Absence gives a fixed default window: not available, 30 minutes, until 0 and no
            // apps.
            return new UpdateWindow(false, 30, 0L, empty);
        }
        JSONArray array = window.optJSONArray("apps");
        if (array != null) {
            IntProgression indices = RangesKt.until(0, array.length());
            ArrayList<JSONObject> objects = new ArrayList<>();
            Iterator it = indices.iterator();
            while (it.hasNext()) {
                JSONObject item = array.optJSONObject(((IntProgressionIterator) it).nextInt());
                if (item != null) {
                    objects.add(item);
                }
            }
            ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(objects, 10));
            for (JSONObject entry : objects) {
                result.add(new Pair(entry.optString("package"), entry.optString("name", entry.optString("package"))));
            }
            apps = result;
        } else {
            apps = empty;
        }
        // Each missing field falls back to the same default the absent-object case uses.
        return new UpdateWindow(window.optBoolean("available", false), window.optInt("minutes", 30), window.optLong("until", 0L), apps);
    }

    public final int getWaitHours() {
        // 24 is the default when "waitHours" is missing or not numeric.
        return this.root.optInt("waitHours", 24);
    }

    // current time corrected by the offset between server time and local time when the policy was read
    public final long getEstimatedServerTime() {
        // The offset is serverTime minus localTime, so with localTime 1000 and serverTime 6000,
        // 5000 ms is added to now; without serverTime the offset is 0 and local time is returned.
        return System.currentTimeMillis() + (this.root.optLong("serverTime", this.localTime) - this.localTime);
    }
}
