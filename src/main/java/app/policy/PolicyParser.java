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
     * JSON syntax errors and decoder failures are caught together. The result is null when fail is
     * a Result.Failure, and the decoded Policy otherwise.
     */
    public static Policy parse(String jsonText) {
        Object fail;
        try {
            fail = PolicyDecoder.decode(new JSONObject(jsonText));
        } catch (Throwable th) {
            fail = ResultKt.createFailure(th);
        }
        return (Policy) (fail instanceof Result.Failure ? null : fail);
    }

    public final JSONObject root;

    /**
     * Local time in milliseconds when root was obtained; it is the baseline subtracted from the
     * policy's serverTime.
     */
    public final long localTime;

    public PolicyParser(JSONObject root, long j) {
        this.root = root;
        this.localTime = j;
    }

    public final List getAppCategories() {
        List list = EmptyList.INSTANCE;
        // Each element must be an object; a category's name defaults to the empty string through
        // optString, and a category with no apps array gets an empty list.
        JSONArray jSONArrayOptJSONArray2 = this.root.optJSONArray("appCategories");
        if (jSONArrayOptJSONArray2 != null) {
            IntProgression indices = RangesKt.until(0, jSONArrayOptJSONArray2.length());
            ArrayList<JSONObject> arrayList = new ArrayList<>();
            Iterator it = indices.iterator();
            // Iterates the array's indices; optJSONObject returns null for non-object elements, so
            // they are dropped before mapping.
            while (((IntProgressionIterator) it).hasNext()) {
                JSONObject jSONObject = jSONArrayOptJSONArray2.optJSONObject(((IntProgressionIterator) it).nextInt());
                if (jSONObject != null) {
                    arrayList.add(jSONObject);
                }
            }
            ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
            for (JSONObject jSONObject2 : arrayList) {
                JSONArray jSONArrayOptJSONArray3 = jSONObject2.optJSONArray("apps");
                String strOptString = jSONObject2.optString("name");
                Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
                List apps;
                if (jSONArrayOptJSONArray3 == null) {
                    apps = list;
                } else {
                    IntProgression appIndices = RangesKt.until(0, jSONArrayOptJSONArray3.length());
                    ArrayList<JSONObject> arrayList3 = new ArrayList<>();
                    Iterator it2 = appIndices.iterator();
                    while (((IntProgressionIterator) it2).hasNext()) {
                        JSONObject jSONObject3 = jSONArrayOptJSONArray3.optJSONObject(((IntProgressionIterator) it2).nextInt());
                        if (jSONObject3 != null) {
                            arrayList3.add(jSONObject3);
                        }
                    }
                    ArrayList arrayList4 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList3, 10));
                    apps = arrayList4;
                    for (JSONObject jSONObject4 : arrayList3) {
                        // The display name falls back to the package when "name" is missing, so
                        // {"package":"p"} becomes ("p", "p"); a missing package yields the empty
                        // string.
                        arrayList4.add(new Pair(jSONObject4.optString("package"), jSONObject4.optString("name", jSONObject4.optString("package"))));
                    }
                }
                arrayList2.add(new Category(strOptString, apps));
            }
            return arrayList2;
        }
        return list;
    }

    /**
     * Returns (package, name) Pairs from appExceptions, with the same skipping and name fallback
     * as the other app lists.
     */
    public final List getAppExceptions() {
        List list = EmptyList.INSTANCE;
        JSONArray jSONArrayOptJSONArray = this.root.optJSONArray("appExceptions");
        if (jSONArrayOptJSONArray == null) {
            return list;
        }
        IntProgression indices = RangesKt.until(0, jSONArrayOptJSONArray.length());
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        Iterator indexIterator = indices.iterator();
        while (((IntProgressionIterator) indexIterator).hasNext()) {
            JSONObject jSONObject = jSONArrayOptJSONArray.optJSONObject(((IntProgressionIterator) indexIterator).nextInt());
            if (jSONObject != null) {
                arrayList.add(jSONObject);
            }
        }
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            JSONObject jSONObject2 = (JSONObject) it.next();
            arrayList2.add(new Pair(jSONObject2.optString("package"), jSONObject2.optString("name", jSONObject2.optString("package"))));
        }
        return arrayList2;
    }

    /**
     * Non-string entries are turned into text by optString, and null or missing ones become the
     * empty string.
     */
    public final List getApprovedSites() {
        List list = EmptyList.INSTANCE;
        JSONArray jSONArrayOptJSONArray = this.root.optJSONArray("approvedSites");
        if (jSONArrayOptJSONArray == null) {
            return list;
        }
        IntProgression indices = RangesKt.until(0, jSONArrayOptJSONArray.length());
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator it = indices.iterator();
        while (((IntProgressionIterator) it).hasNext()) {
            arrayList.add(jSONArrayOptJSONArray.optString(((IntProgressionIterator) it).nextInt()));
        }
        ArrayList arrayList2 = new ArrayList();
        for (Object obj : arrayList) {
            String site = (String) obj;
            Intrinsics.checkNotNull(site);
            // Drops empty and whitespace-only entries, so ["a", "", " "] yields ["a"].
            if (!StringsKt.isBlank(site)) {
                arrayList2.add(obj);
            }
        }
        return arrayList2;
    }

    /**
     * Returns (package, name) Pairs from blockedApps, skipping elements that are not objects.
     */
    public final List getBlockedApps() {
        List list = EmptyList.INSTANCE;
        JSONArray jSONArrayOptJSONArray = this.root.optJSONArray("blockedApps");
        if (jSONArrayOptJSONArray == null) {
            return list;
        }
        IntProgression indices = RangesKt.until(0, jSONArrayOptJSONArray.length());
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        Iterator indexIterator = indices.iterator();
        while (((IntProgressionIterator) indexIterator).hasNext()) {
            JSONObject jSONObject = jSONArrayOptJSONArray.optJSONObject(((IntProgressionIterator) indexIterator).nextInt());
            if (jSONObject != null) {
                arrayList.add(jSONObject);
            }
        }
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            JSONObject jSONObject2 = (JSONObject) it.next();
            arrayList2.add(new Pair(jSONObject2.optString("package"), jSONObject2.optString("name", jSONObject2.optString("package"))));
        }
        return arrayList2;
    }

    /**
     * Same as getApprovedSites but for blockedCategories: a list of strings with blank entries
     * dropped.
     */
    public final List getBlockedCategories() {
        List list = EmptyList.INSTANCE;
        JSONArray jSONArrayOptJSONArray = this.root.optJSONArray("blockedCategories");
        if (jSONArrayOptJSONArray == null) {
            return list;
        }
        IntProgression indices = RangesKt.until(0, jSONArrayOptJSONArray.length());
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator it = indices.iterator();
        while (((IntProgressionIterator) it).hasNext()) {
            arrayList.add(jSONArrayOptJSONArray.optString(((IntProgressionIterator) it).nextInt()));
        }
        ArrayList arrayList2 = new ArrayList();
        for (Object obj : arrayList) {
            String category = (String) obj;
            Intrinsics.checkNotNull(category);
            if (!StringsKt.isBlank(category)) {
                arrayList2.add(obj);
            }
        }
        return arrayList2;
    }

    public final Map getCategoryExclusions() {
        JSONObject jSONObjectOptJSONObject = this.root.optJSONObject("categoryExclusions");
        if (jSONObjectOptJSONObject == null) {
            return Collections.emptyMap();
        }
        Iterator itKeys = jSONObjectOptJSONObject.keys();
        Intrinsics.checkNotNullExpressionValue(itKeys, "keys(...)");
        // Snapshots the keys into a list first so the map can be sized before it is filled.
        Iterable list = SequencesKt.toList(SequencesKt.asSequence(itKeys));
        // Capacity never goes below 16; the LinkedHashMap keeps the keys in the order the JSON
        // object returned them.
        int iMapCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(list, 10));
        if (iMapCapacity < 16) {
            iMapCapacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(iMapCapacity);
        for (Object obj : list) {
            JSONArray jSONArrayOptJSONArray = jSONObjectOptJSONObject.optJSONArray((String) obj);
            List list2;
            // A key whose value is not an array maps to an empty list. Unlike the site and
            // category lists, blank strings are kept here.
            if (jSONArrayOptJSONArray == null) {
                list2 = EmptyList.INSTANCE;
            } else {
                IntProgression indices = RangesKt.until(0, jSONArrayOptJSONArray.length());
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                Iterator it = indices.iterator();
                while (((IntProgressionIterator) it).hasNext()) {
                    arrayList.add(jSONArrayOptJSONArray.optString(((IntProgressionIterator) it).nextInt()));
                }
                list2 = arrayList;
            }
            linkedHashMap.put(obj, list2);
        }
        return linkedHashMap;
    }

    /**
     * Missing or non-numeric "level" gives 0.
     */
    public final int getLevel() {
        return this.root.optInt("level", 0);
    }

    public final List getLevels() {
        List list = EmptyList.INSTANCE;
        JSONArray jSONArrayOptJSONArray = this.root.optJSONArray("levels");
        if (jSONArrayOptJSONArray == null) {
            return list;
        }
        IntProgression indices = RangesKt.until(0, jSONArrayOptJSONArray.length());
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        Iterator indexIterator = indices.iterator();
        while (((IntProgressionIterator) indexIterator).hasNext()) {
            JSONObject jSONObject = jSONArrayOptJSONArray.optJSONObject(((IntProgressionIterator) indexIterator).nextInt());
            if (jSONObject != null) {
                arrayList.add(jSONObject);
            }
        }
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            JSONObject jSONObject2 = (JSONObject) it.next();
            // Missing numeric fields read as 0 and missing text as the empty string; the Level
            // constructor takes name first, then level, then summary.
            int iOptInt = jSONObject2.optInt("level");
            String strOptString = jSONObject2.optString("name");
            Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
            String strOptString2 = jSONObject2.optString("summary");
            Intrinsics.checkNotNullExpressionValue(strOptString2, "optString(...)");
            arrayList2.add(new Level(strOptString, iOptInt, strOptString2));
        }
        return arrayList2;
    }

    /**
     * Returns null, not a default window, when "nightCut" is absent, so callers must check before
     * use.
     */
    public final NightWindow getNightCut() {
        JSONObject jSONObjectOptJSONObject = this.root.optJSONObject("nightCut");
        if (jSONObjectOptJSONObject == null) {
            return null;
        }
        List list = EmptyList.INSTANCE;
        JSONArray jSONArrayOptJSONArray2 = jSONObjectOptJSONObject.optJSONArray("allowed");
        if (jSONArrayOptJSONArray2 != null) {
            IntProgression indices = RangesKt.until(0, jSONArrayOptJSONArray2.length());
            ArrayList<JSONObject> arrayList = new ArrayList<>();
            Iterator it = indices.iterator();
            while (((IntProgressionIterator) it).hasNext()) {
                JSONObject jSONObject = jSONArrayOptJSONArray2.optJSONObject(((IntProgressionIterator) it).nextInt());
                if (jSONObject != null) {
                    arrayList.add(jSONObject);
                }
            }
            ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
            for (JSONObject jSONObject2 : arrayList) {
                arrayList2.add(new Pair(jSONObject2.optString("package"), jSONObject2.optString("name", jSONObject2.optString("package"))));
            }
            list = arrayList2;
        }
        // start and end are read as plain strings with no parsing or validation, and default to
        // the empty string.
        String strOptString = jSONObjectOptJSONObject.optString("start");
        Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
        String strOptString2 = jSONObjectOptJSONObject.optString("end");
        Intrinsics.checkNotNullExpressionValue(strOptString2, "optString(...)");
        return new NightWindow(strOptString, strOptString2, list);
    }

    public final List getPending() {
        List list = EmptyList.INSTANCE;
        JSONArray jSONArrayOptJSONArray = this.root.optJSONArray("pending");
        if (jSONArrayOptJSONArray == null) {
            return list;
        }
        IntProgression indices = RangesKt.until(0, jSONArrayOptJSONArray.length());
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        Iterator indexIterator = indices.iterator();
        while (((IntProgressionIterator) indexIterator).hasNext()) {
            JSONObject jSONObject = jSONArrayOptJSONArray.optJSONObject(((IntProgressionIterator) indexIterator).nextInt());
            if (jSONObject != null) {
                arrayList.add(jSONObject);
            }
        }
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            JSONObject jSONObject2 = (JSONObject) it.next();
            // id and effectiveAt default to 0 when missing; Change takes id and effectiveAt before
            // the two strings.
            long jOptLong = jSONObject2.optLong("id");
            String strOptString = jSONObject2.optString("summary");
            Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
            long jOptLong2 = jSONObject2.optLong("effectiveAt");
            String strOptString2 = jSONObject2.optString("effectiveText");
            Intrinsics.checkNotNullExpressionValue(strOptString2, "optString(...)");
            arrayList2.add(new Change(jOptLong, jOptLong2, strOptString, strOptString2));
        }
        return arrayList2;
    }

    /**
     * Returns (package, name) Pairs from screenFilterExtraApps with the usual name fallback.
     */
    public final List getScreenFilterExtraApps() {
        List list = EmptyList.INSTANCE;
        JSONArray jSONArrayOptJSONArray = this.root.optJSONArray("screenFilterExtraApps");
        if (jSONArrayOptJSONArray == null) {
            return list;
        }
        IntProgression indices = RangesKt.until(0, jSONArrayOptJSONArray.length());
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        Iterator indexIterator = indices.iterator();
        while (((IntProgressionIterator) indexIterator).hasNext()) {
            JSONObject jSONObject = jSONArrayOptJSONArray.optJSONObject(((IntProgressionIterator) indexIterator).nextInt());
            if (jSONObject != null) {
                arrayList.add(jSONObject);
            }
        }
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            JSONObject jSONObject2 = (JSONObject) it.next();
            arrayList2.add(new Pair(jSONObject2.optString("package"), jSONObject2.optString("name", jSONObject2.optString("package"))));
        }
        return arrayList2;
    }

    public final String getTimeZone() {
        // Empty string when absent, so callers cannot tell a missing zone from an empty one.
        String strOptString = this.root.optString("timeZone");
        Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
        return strOptString;
    }

    public final UpdateWindow getUpdateWindow() {
        List list;
        JSONObject jSONObjectOptJSONObject = this.root.optJSONObject("updateWindow");
        List list2 = EmptyList.INSTANCE;
        if (jSONObjectOptJSONObject == null) {
            // Absence gives a fixed default window: not available, 30 minutes, until 0 and no
            // apps.
            return new UpdateWindow(false, 30, 0L, list2);
        }
        JSONArray jSONArrayOptJSONArray2 = jSONObjectOptJSONObject.optJSONArray("apps");
        if (jSONArrayOptJSONArray2 != null) {
            IntProgression indices = RangesKt.until(0, jSONArrayOptJSONArray2.length());
            ArrayList<JSONObject> arrayList = new ArrayList<>();
            Iterator it = indices.iterator();
            while (((IntProgressionIterator) it).hasNext()) {
                JSONObject jSONObject = jSONArrayOptJSONArray2.optJSONObject(((IntProgressionIterator) it).nextInt());
                if (jSONObject != null) {
                    arrayList.add(jSONObject);
                }
            }
            ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
            for (JSONObject jSONObject2 : arrayList) {
                arrayList2.add(new Pair(jSONObject2.optString("package"), jSONObject2.optString("name", jSONObject2.optString("package"))));
            }
            list = arrayList2;
        } else {
            list = list2;
        }
        // Each missing field falls back to the same default the absent-object case uses.
        return new UpdateWindow(jSONObjectOptJSONObject.optBoolean("available", false), jSONObjectOptJSONObject.optInt("minutes", 30), jSONObjectOptJSONObject.optLong("until", 0L), list);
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
