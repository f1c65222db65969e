/*
 * One function class whose behaviour is chosen by the index fixed at construction. Each static
 * instance wraps one index. invoke casts its single argument to the type its branch expects, so
 * handing an instance the wrong kind of value throws ClassCastException. The branches do several
 * kinds of work: extract a regex group, turn pairs, lines, changes and apps into text, post
 * requests to the adult endpoints through ManagementApi and apply the returned policy, and format
 * bytes and scores. Any throwable raised inside leaves invoke unwrapped.
 */
package app.policy;

import app.work.impl.WorkUtils;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** One-argument functions, each picked by its index: formatters, lookups and adult-account requests. */
public final class FormatterFunction extends Lambda implements Function1 {

    public static final FormatterFunction extractFirstGroup = new FormatterFunction(1, 0);

    public static final FormatterFunction pairAsColonText = new FormatterFunction(1, 1);

    public static final FormatterFunction pairAsColonTextAlt = new FormatterFunction(1, 2);

    public static final FormatterFunction pairValueText = new FormatterFunction(1, 3);

    public static final FormatterFunction statusLine = new FormatterFunction(1, 4);

    public static final FormatterFunction resendKeyHolder = new FormatterFunction(1, 5);

    public static final FormatterFunction closeUpdateWindow = new FormatterFunction(1, 6);

    public static final FormatterFunction updateWindowOp = new FormatterFunction(1, 7);

    public static final FormatterFunction screenFilterOp = new FormatterFunction(1, 8);

    public static final FormatterFunction changeIdText = new FormatterFunction(1, 9);

    public static final FormatterFunction summaryWithParens = new FormatterFunction(1, 10);

    public static final FormatterFunction changeSummaryValue = new FormatterFunction(1, 11);

    public static final FormatterFunction logFullVpn = new FormatterFunction(1, 12);

    public static final FormatterFunction negateEnabled = new FormatterFunction(1, 13);

    public static final FormatterFunction lowercaseText = new FormatterFunction(1, 14);

    public static final FormatterFunction hexByte = new FormatterFunction(1, 15);

    public static final FormatterFunction formatLevels = new FormatterFunction(1, 16);

    public static final FormatterFunction hexByteAlt = new FormatterFunction(1, 17);

    /**
     * Selects the switch branch in invoke. Indices 0 to 17 have static instances, and any other
     * value falls to the default branch.
     */
    public final int index;

    /**
     * Every static instance passes 1 as the arity to the superclass.
     */
    public FormatterFunction(int arity, int index) {
        super(arity);
        this.index = index;
    }

    public final Object invoke(Object obj) {
        try {
            switch (index) {
                case 0:
                    // Returns capture group 1 of the first match of
                    // FamilyAdbConnectionManager.ACCOUNT_LINE anywhere in the string, or null
                    // when nothing matches.
                    String str = (String) obj;

                    Intrinsics.checkNotNullParameter(str, "it");
                    Pattern pattern = FamilyAdbConnectionManager.ACCOUNT_LINE.toPattern();
                    Matcher matcher = pattern.matcher(str);

                    Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                    // find(0) resets the matcher and searches from the start of the string, so
                    // earlier use of this matcher cannot shift the result.
                    boolean found = matcher.find(0);
                    String group = null;
                    if (found) {
                        // Group 1 is the text of the first capture group.
                        group = matcher.group(1);
                    }
                    return group;

                case 1:
                    // Cases 1 and 2 do the same thing: they join the pair's two parts with a
                    // colon. For example, a="wifi" and b="off" give "wifi:off".
                    Pair parts = (Pair) obj;

                    Intrinsics.checkNotNullParameter(parts, "it");

                    return parts.getFirst() + ":" + parts.getSecond();

                case 2:
                    Pair entry = (Pair) obj;

                    Intrinsics.checkNotNullParameter(entry, "it");
                    return entry.getFirst() + ":" + entry.getSecond();
                case 3:
                    // Cases 3 and 11 return only the pair's second part, cast to CharSequence. A
                    // non-text second part throws ClassCastException.
                    Pair pair = (Pair) obj;

                    Intrinsics.checkNotNullParameter(pair, "it");
                    return (CharSequence) pair.getSecond();
                case 4:
                    Line line = (Line) obj;

                    Intrinsics.checkNotNullParameter(line, "it");
                    // A line with ok=true and text "done" becomes "✓ done". A failed one becomes
                    // "✗ FAILED: done".
                    String prefix = line.ok ? "✓ " : "✗ FAILED: ";
                    return new StringBuilder(prefix).append(line.text).toString();

                case 5:
                    ManagementApi api = (ManagementApi) obj;

                    Intrinsics.checkNotNullParameter(api, "api");
                    // Sends an empty JSON body. Any "adult" object in the reply is stored, but no
                    // policy is applied, and this branch always returns null.
                    JSONObject response = api.postJson("/rest/adult/key-holder/resend", new JSONObject(), true);
                    JSONObject adultState = response.optJSONObject("adult");
                    if (adultState != null) {
                        api.storeAdultState(adultState);
                    }

                    return null;
                case 6:
                    ManagementApi closeApi = (ManagementApi) obj;

                    Intrinsics.checkNotNullParameter(closeApi, "api");
                    // Cases 6 and 7 follow the same steps. They post an empty body, store the
                    // reply's "adult" object when present, then apply the whole reply as policy
                    // and return that result.
                    JSONObject closeResponse = closeApi.postJson("/rest/adult/update-window/close", new JSONObject(), true);

                    JSONObject closeState = closeResponse.optJSONObject("adult");
                    if (closeState != null) {
                        closeApi.storeAdultState(closeState);
                    }

                    return closeApi.applyPolicy(closeResponse);

                case 7:
                    ManagementApi updateApi = (ManagementApi) obj;

                    Intrinsics.checkNotNullParameter(updateApi, "api");
                    JSONObject updateResponse = updateApi.postJson("/rest/adult/update-window", new JSONObject(), true);

                    JSONObject updateState = updateResponse.optJSONObject("adult");
                    if (updateState != null) {
                        updateApi.storeAdultState(updateState);
                    }
                    return updateApi.applyPolicy(updateResponse);

                case 8:
                    ManagementApi filterApi = (ManagementApi) obj;

                    Intrinsics.checkNotNullParameter(filterApi, "api");
                    // The body is always {"on":true}. This branch only ever switches the screen
                    // filter on.
                    JSONObject on = new JSONObject().put("on", true);
                    Intrinsics.checkNotNullExpressionValue(on, "put(...)");
                    JSONObject filterResponse = filterApi.postJson("/rest/adult/screen-filter", on, true);

                    JSONObject filterState = filterResponse.optJSONObject("adult");
                    if (filterState != null) {
                        filterApi.storeAdultState(filterState);
                    }

                    return filterApi.applyPolicy(filterResponse);

                case 9:
                    Change change = (Change) obj;

                    Intrinsics.checkNotNullParameter(change, "it");

                    // Returns the change id as plain decimal text. For example, 42 becomes "42".
                    return String.valueOf(change.id);

                case 10:
                    FirstLevelApp firstLevelApp = (FirstLevelApp) obj;

                    Intrinsics.checkNotNullParameter(firstLevelApp, "it");
                    // Produces "name (why)". For example, name "Maps" and why "navigation" give
                    // "Maps (navigation)".
                    return WorkUtils.appendTwoStrings(new StringBuilder().append(firstLevelApp.name).append(" ("), firstLevelApp.why, ")");

                case 11:
                    Pair valuePair = (Pair) obj;

                    Intrinsics.checkNotNullParameter(valuePair, "it");
                    return (CharSequence) valuePair.getSecond();
                case 12:
                    String message = (String) obj;

                    Intrinsics.checkNotNullParameter(message, "it");
                    // Logs the message under the DorraBex tag with a "Full VPN: " prefix, then
                    // returns Unit.INSTANCE.
                    Log.d("DorraBex", "Full VPN: ".concat(message));
                    return Unit.INSTANCE;
                case 13:
                    FirstLevelApp candidate = (FirstLevelApp) obj;

                    Intrinsics.checkNotNullParameter(candidate, "it");
                    // Returns true exactly when the app is not marked keepable.
                    return !candidate.keepable;
                case 14:
                    FirstLevelApp app = (FirstLevelApp) obj;

                    Intrinsics.checkNotNullParameter(app, "it");
                    String name = app.name;

                    // Locale.ROOT makes lowercasing independent of the device language. In a
                    // Turkish locale, for example, "I" would otherwise become a dotless i.
                    String lowered = name.toLowerCase(Locale.ROOT);

                    Intrinsics.checkNotNullExpressionValue(lowered, "toLowerCase(...)");
                    return lowered;

                case 15:
                    byte b = ((Number) obj).byteValue();
                    Byte boxed = Byte.valueOf(b);
                    // Cases 15 and 17 give two lowercase hex digits. Formatter adds 256 to a
                    // negative Byte, so 255 becomes byte -1 and prints "ff", while 10 prints "0a".
                    return String.format("%02x", Arrays.copyOf(new Object[]{boxed}, 1));
                case 16:
                    FaceRecord box = (FaceRecord) obj;

                    Intrinsics.checkNotNullParameter(box, "it");
                    Object[] formatArgs = {Float.valueOf(box.femaleScore), Float.valueOf(box.faceScore), Float.valueOf(box.headScore), Float.valueOf(box.faceCheck)};
                    // Prints four scores to two decimals, joined by slashes. For example, 0.9123,
                    // 0.5, 1, 0 gives "0.91/0.50/1.00/0.00". Formatting uses the default locale,
                    // so the decimal mark can be a comma.
                    return String.format("%.2f/%.2f/%.2f/%.2f", Arrays.copyOf(formatArgs, 4));
                case 17:
                    byte byteValue = ((Number) obj).byteValue();
                    Object[] hexArgs = {Byte.valueOf(byteValue)};

                    return String.format("%02x", Arrays.copyOf(hexArgs, 1));

                default:
                    // Returns true only when the argument's int value is 5.
                    return ((Number) obj).intValue() == 5;

            }
        } catch (Throwable thrown) {
            // Every throwable, checked ones included, is passed on unchanged rather than wrapped.
            throw rethrow(thrown);
        }
    }

    /** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable escape a method without a throws clause. The
        // RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }

}
