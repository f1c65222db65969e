/*
 * Callback whose kind selects one policy action run against an ManagementApi, or, for any other kind,
 * a short debug label for an accessibility window. The first and second fields hold the per-kind
 * inputs. Each API branch returns what its client call returns. Failures, including checked JSON
 * exceptions, leave invoke as they are through sneakyThrow.
 */
package app.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityWindowInfo;

import com.dorrabex.dpc.AdultActivity;
import com.dorrabex.dpc.ScreenFilterService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import tryout.policy.TryOutKt;

public final class FilterTask extends Lambda implements Function1 {
    /**
     * 0 updates a category block, 1 starts a level try-out, 2 sets the night cut, 3 updates
     * approved sites, 4 raises the level; any other value builds a window label.
     */
    public final int kind;
    public final Object second;
    public final Object first;

    /**
     * Fixes kind 3, with the activity as first and the site list as second.
     */
    public FilterTask(AdultActivity activity, List sites) {
        super(1);
        this.kind = 3;
        this.second = sites;
        this.first = activity;
    }

    public FilterTask(Object first, Object second, int kind) {
        super(1);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (this.kind) {
                case 0: {
                    ManagementApi apiClient = (ManagementApi) arg;
                    Intrinsics.checkNotNullParameter(apiClient, "api");
                    List noApps = CollectionsKt.emptyList();
                    Category category = (Category) this.first;
                    // Blocks just this category by name and no individual apps. The optional list
                    // becomes a one-entry map built from a Pair of the category name with
                    // that list, or an empty map when the list is null.
                    List names = CollectionsKt.listOf(category.name);
                    List list = (List) this.second;
                    return apiClient.updateAppBlocks(noApps, names, list == null ? MapsKt.emptyMap() : MapsKt.mapOf(new Pair(category.name, list)));
                }
                case 1: {
                    // The passed client is only null-checked; a new session on the activity's
                    // application context supplies both the client and the prefs written below.
                    Intrinsics.checkNotNullParameter((ManagementApi) arg, "<anonymous parameter 0>");
                    Context applicationContext = ((AdultActivity) this.first).getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    Level tryOutLevel = (Level) this.second;
                    String name = tryOutLevel.name;
                    AppPrefs apiSession = new AppPrefs(applicationContext);
                    ManagementApi sessionClient = new ManagementApi(apiSession);
                    JSONObject request = new JSONObject();
                    int level = tryOutLevel.level;
                    JSONObject body = request.put("level", level);
                    Intrinsics.checkNotNullExpressionValue(body, "put(...)");
                    // Posts the level to the try-out endpoint; a response without a policy object
                    // ends in the IllegalStateException below.
                    JSONObject policyJson = sessionClient.postJson("/rest/adult/try-out", body, true).optJSONObject("policy");
                    if (policyJson != null) {
                        String policyText = policyJson.toString();
                        SharedPreferences sharedPreferences = apiSession.prefs;
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        if (policyText == null) {
                            edit.remove("try_out_policy");
                        } else {
                            // Stores the policy JSON, then the level, name, start time in
                            // milliseconds and the kind "level", before the notification is shown
                            // and the policy is reloaded.
                            edit.putString("try_out_policy", policyText);
                        }
                        edit.apply();
                        sharedPreferences.edit().putInt("try_out_level", level).apply();
                        sharedPreferences.edit().putString("try_out_name", name).apply();
                        sharedPreferences.edit().putLong("try_out_started", System.currentTimeMillis()).apply();
                        sharedPreferences.edit().putString("try_out_kind", "level").apply();
                        TryOutKt.showTryOutNotification(applicationContext);
                        // Returns the policy that loadPolicy reads back from the session once the
                        // values above have been written.
                        return TryOutKt.loadPolicy(apiSession);
                    }
                    throw new IllegalStateException("The server sent no level to try");
                }
                case 2: {
                    ManagementApi apiClient = (ManagementApi) arg;
                    Intrinsics.checkNotNullParameter(apiClient, "api");
                    // The two strings come from first and second; the apps allowed at night stay as
                    // the stored account state has them.
                    LinkedHashMap allowed = new LinkedHashMap();
                    NightWindow night = new PolicyParser(new JSONObject(apiClient.prefs.prefs.getString("adult_state", "{}")), 0L).getNightCut();
                    for (Object app : night == null ? CollectionsKt.emptyList() : (List) night.allowed) {
                        allowed.put(((Pair) app).getFirst(), ((Pair) app).getSecond());
                    }
                    return apiClient.setNightCut((String) this.first, (String) this.second, allowed);
                }
                case 3: {
                    ManagementApi apiClient = (ManagementApi) arg;
                    Intrinsics.checkNotNullParameter(apiClient, "api");
                    List sites = (List) this.second;
                    Intrinsics.checkNotNullParameter(sites, "sites");
                    // The whole site list is sent as one JSON array under "sites".
                    JSONObject request = new JSONObject().put("sites", new JSONArray(sites));
                    Intrinsics.checkNotNull(request);
                    JSONObject response = apiClient.postJson("/rest/adult/approved-sites", request, true);
                    JSONObject adultJson = response.optJSONObject("adult");
                    // An adult object in the response is stored before the policy is applied, and
                    // only when present.
                    if (adultJson != null) {
                        apiClient.storeAdultState(adultJson);
                    }
                    JSONArray filterBlocked = response.optJSONArray("filterBlocked");
                    List blockedSites;
                    if (filterBlocked != null) {
                        // Collects every filterBlocked entry as a string, from index 0 up to but
                        // not including the length; a missing array gives an empty list.
                        IntRange indices = RangesKt.until(0, filterBlocked.length());
                        ArrayList collected = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
                        blockedSites = collected;
                        IntIterator iterator = indices.iterator();
                        while (iterator.hasNext()) {
                            collected.add(filterBlocked.optString(iterator.nextInt()));
                        }
                    } else {
                        blockedSites = CollectionsKt.emptyList();
                    }
                    Policy policy = apiClient.applyPolicy(response);
                    // Example: blocked sites a.com and b.com give "Note: the family filter blocks
                    // a.com, b.com, so they will not open even on the approved list.", and a
                    // single site uses "it". With no blocked sites, actionNote is left unchanged.
                    if (!blockedSites.isEmpty()) {
                        AdultActivity adultActivity = (AdultActivity) this.first;
                        StringBuilder sb = new StringBuilder("Note: the family filter blocks ");
                        sb.append(CollectionsKt.joinToString(blockedSites, ", ", "", "", -1, "...", null));
                        sb.append(", so ");
                        sb.append(blockedSites.size() == 1 ? "it" : "they");
                        sb.append(" will not open even on the approved list.");
                        adultActivity.actionNote = sb.toString();
                    }
                    return policy;
                }
                case 4: {
                    ManagementApi apiClient = (ManagementApi) arg;
                    Intrinsics.checkNotNullParameter(apiClient, "api");
                    Level tryOutLevel = (Level) this.first;
                    // The map comes from second and the level number from the Level held in
                    // first.
                    return apiClient.raiseLevel((LinkedHashMap) this.second, tryOutLevel.level);
                }
                default: {
                    // Short debug label for an accessibility window.
                    AccessibilityWindowInfo windowInfo = (AccessibilityWindowInfo) arg;
                    Rect rect = new Rect();
                    windowInfo.getBoundsInScreen(rect);
                    int type = windowInfo.getType();
                    int layer = windowInfo.getLayer();
                    int width = rect.width();
                    int height = rect.height();
                    AccessibilityWindowInfo markedWindow = (AccessibilityWindowInfo) this.first;
                    // Flags are appended in a fixed order: * for the marked window, a for active,
                    // f for focused, s when the service has set it aside, then c and the
                    // width share, then w and the covered height when recorded. Example: type 1,
                    // layer 2, bounds 1080x2400, marked and active, width share 5 gives
                    // "1/2/1080x2400*a c5".
                    String marked = markedWindow != null && windowInfo.getId() == markedWindow.getId() ? "*" : "";
                    String active = windowInfo.isActive() ? "a" : "";
                    String focused = windowInfo.isFocused() ? "f" : "";
                    ScreenFilterService screenFilterService = (ScreenFilterService) this.second;
                    String paused = screenFilterService.setAsideWindowRects.containsKey(Integer.valueOf(windowInfo.getId())) ? "s" : "";
                    Integer widthShare = (Integer) screenFilterService.windowWidthShares.get(windowInfo.getId());
                    String widthShareText = widthShare != null ? " c" + widthShare : "";
                    Integer coveredHeight = (Integer) screenFilterService.windowCoveredHeights.get(windowInfo.getId());
                    String coveredHeightText = coveredHeight != null ? " w" + coveredHeight : "";
                    return type + "/" + layer + "/" + width + "x" + height + marked + active + focused + paused + widthShareText + coveredHeightText;
                }
            }
        } catch (Throwable thrown) {
            // The same throwable object is rethrown, keeping its type and stack trace; because
            // sneakyThrow always throws, the outer throw is never reached.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
