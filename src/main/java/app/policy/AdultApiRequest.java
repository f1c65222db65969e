/*
 * Runs one of several actions chosen by kind, using the single string it carries. Kinds 0 to 4
 * take a ManagementApi, post a JSON body to a management endpoint, and store any "adult" object in
 * the reply; kinds 2 to 4 also pass the whole reply to applyPolicy and return its result. Kind 1
 * returns updateAppBlocks directly. Kind 5 builds a one-line text summary of a FaceRecord. Every
 * other kind takes the substring of the string over an IntRange. Any Throwable, checked or not, leaves
 * invoke unchanged through sneakyThrow.
 */
package app.policy;

import android.graphics.Rect;

import faces.FaceRules;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdultApiRequest extends Lambda implements Function1 {
    /**
     * kind picks the branch in invoke: 0 to 5 each have their own case, and any other value falls
     * to the default branch. What value holds depends on kind: an email, a string turned into a
     * list, a face-blur target, a package name, or the setting given to FaceRules.
     */
    public final int kind;
    public final String value;

    public AdultApiRequest(String value, int kind) {
        // Arity 1 matches the single argument that invoke takes.
        super(1);
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            ManagementApi managementApi;
            switch (this.kind) {
                case 0:
                    managementApi = (ManagementApi) obj;
                    Intrinsics.checkNotNullParameter(managementApi, "api");
                    String email = this.value;
                    Intrinsics.checkNotNullParameter(email, "email");
                    JSONObject emailBody = new JSONObject().put("email", email);
                    Intrinsics.checkNotNullExpressionValue(emailBody, "put(...)");
                    // Only the "adult" object of the reply is used here; the rest of the reply is
                    // ignored. Whether or not that object is present, this case returns null.
                    JSONObject keyHolderAdult = managementApi.postJson("/rest/adult/key-holder", emailBody, true).optJSONObject("adult");
                    if (keyHolderAdult != null) {
                        managementApi.storeAdultState(keyHolderAdult);
                    }
                    return null;
                case 1:
                    managementApi = (ManagementApi) obj;
                    Intrinsics.checkNotNullParameter(managementApi, "api");
                    // The string is wrapped in a one-element list and passed along with an empty list;
                    // whatever updateAppBlocks returns is the result of this call.
                    return managementApi.updateAppBlocks(CollectionsKt.listOf(this.value), EmptyList.INSTANCE, MapsKt.emptyMap());
                case 2:
                    managementApi = (ManagementApi) obj;
                    Intrinsics.checkNotNullParameter(managementApi, "api");
                    // The converted string must be a List, because it is cast before being wrapped
                    // into the "suspendAgain" JSON array.
                    JSONObject exceptionsBody = new JSONObject().put("suspendAgain", new JSONArray((List) CollectionsKt.listOf(this.value)));
                    Intrinsics.checkNotNull(exceptionsBody);
                    JSONObject exceptionsResponse = managementApi.postJson("/rest/adult/app-exceptions", exceptionsBody, true);
                    JSONObject exceptionsAdult = exceptionsResponse.optJSONObject("adult");
                    if (exceptionsAdult != null) {
                        // The adult state is stored first, and only then is the full reply handed
                        // to applyPolicy, not just its "adult" part.
                        managementApi.storeAdultState(exceptionsAdult);
                    }
                    return managementApi.applyPolicy(exceptionsResponse);
                case 3:
                    managementApi = (ManagementApi) obj;
                    Intrinsics.checkNotNullParameter(managementApi, "api");
                    String whoSetting = this.value;
                    Intrinsics.checkNotNullParameter(whoSetting, "who");
                    JSONObject faceBlurBody = new JSONObject().put("on", true);
                    String who = kotlin.text.StringsKt.trim((CharSequence) whoSetting).toString();
                    // Locale.ROOT keeps the lower-casing independent of the device language, so
                    // rules such as the Turkish dotted i cannot change the match.
                    Locale locale = Locale.ROOT;
                    String lowerCase = who != null ? who.toLowerCase(locale) : null;
                    // Any case of the two known words is accepted, for example "MEN" becomes "men"
                    // and "Both" becomes "both". Every other value, empty text included, becomes
                    // "women".
                    if (Intrinsics.areEqual(lowerCase, "men")) {
                        who = "men";
                    } else if (Intrinsics.areEqual(lowerCase, "both")) {
                        who = "both";
                    } else {
                        who = "women";
                    }
                    JSONObject faceBlurRequest = faceBlurBody.put("who", who);
                    Intrinsics.checkNotNullExpressionValue(faceBlurRequest, "put(...)");
                    JSONObject faceBlurResponse = managementApi.postJson("/rest/adult/face-blur", faceBlurRequest, true);
                    JSONObject faceBlurAdult = faceBlurResponse.optJSONObject("adult");
                    if (faceBlurAdult != null) {
                        managementApi.storeAdultState(faceBlurAdult);
                    }
                    return managementApi.applyPolicy(faceBlurResponse);
                case 4:
                    managementApi = (ManagementApi) obj;
                    Intrinsics.checkNotNullParameter(managementApi, "api");
                    String pkg = this.value;
                    Intrinsics.checkNotNullParameter(pkg, "pkg");
                    JSONObject removeBody = new JSONObject().put("package", pkg);
                    Intrinsics.checkNotNullExpressionValue(removeBody, "put(...)");
                    // Sends {"package": value} to remove that one package from the night-cut list.
                    // The reply is then handled the same way as in the two cases above.
                    JSONObject removeResponse = managementApi.postJson("/rest/adult/night-cut/remove-app", removeBody, true);
                    JSONObject removeAdult = removeResponse.optJSONObject("adult");
                    if (removeAdult != null) {
                        managementApi.storeAdultState(removeAdult);
                    }
                    return managementApi.applyPolicy(removeResponse);
                case 5:
                    FaceRecord box = (FaceRecord) obj;
                    Intrinsics.checkNotNullParameter(box, "f");
                    // Width and height are the differences of the box edges. For example left 10,
                    // right 110, top 20 and bottom 140 start the text as "[100x120 y20". The s
                    // score uses two decimals, and String.format uses the default locale, so the
                    // decimal mark can be a comma.
                    StringBuilder summary = new StringBuilder("[").append(box.right - box.left);
                    summary.append("x").append(box.bottom - box.top);
                    summary.append(" y").append(box.top);
                    summary.append(" s").append(String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(box.femaleScore)}, 1)));
                    if (box.faceless) {
                        summary.append(" no face");
                    }
                    // "man card" is added only when the card flag is set and femaleScore is below
                    // 0.5.
                    if (box.card && box.femaleScore < 0.5f) {
                        summary.append(" man card");
                    }
                    String setting = this.value;
                    // "unsure" marks a box that matches the setting but does not pass the stricter
                    // sure-match test.
                    if (FaceRules.matches(box, setting) && !FaceRules.coversImage(box, setting)) {
                        summary.append(" unsure");
                    }
                    float faceCheck = box.faceCheck;
                    // A negative faceCheck is left out of the text.
                    if (faceCheck >= 0.0f) {
                        summary.append(" c").append(String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(faceCheck)}, 1)));
                    }
                    float headScore = box.headScore;
                    // headScore alone decides whether both the f value (faceScore) and the h value
                    // are shown, so faceScore never appears without it.
                    if (headScore >= 0.0f) {
                        summary.append(" f").append(String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(box.faceScore)}, 1))).append(" h").append(String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(headScore)}, 1)));
                    }
                    Rect rect = box.body;
                    // The body part appears only when a body rectangle is present, giving its size
                    // and bodyWomanScore.
                    String bodyText = rect != null ? " body " + rect.width() + "x" + rect.height() + " b" + String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(box.bodyWomanScore)}, 1)) : "";
                    summary.append(bodyText);
                    summary.append("]");
                    return summary.toString();
                default:
                    kotlin.ranges.IntRange range = (kotlin.ranges.IntRange) obj;
                    Intrinsics.checkNotNullParameter(range, "it");
                    // The default branch expects an IntRange as its argument.
                    return kotlin.text.StringsKt.substring(this.value, range);
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws from inside, so this throw statement is never reached; it
            // exists only so the method compiles.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased at run time, so this cast checks nothing and the original
        // Throwable is thrown as it is.
        throw (T) thrown;
    }
}
