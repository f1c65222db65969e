/*
 * Callback whose kind picks one of three actions for the adult activity: start a night-cut
 * try-out, end the current try-out, or return the activity's name for a Pair. The start path
 * tries to record the try-out on the server and then always writes the local try-out preferences.
 * It then shows the try-out notification and returns the policy loaded from the session.
 */
package app.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorrabex.dpc.AdultActivity;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import tryout.policy.TryOutKt;

public final class TryOutAction extends Lambda implements Function1 {
    /**
     * Picks the branch in invoke: 0 starts the night try-out, 1 ends it, and any other value maps
     * a Pair to a name.
     */
    public final int kind;
    public final AdultActivity activity;

    public TryOutAction(AdultActivity activity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 0: {
                // The ManagementApi argument is only null-checked; a client is built from a new
                // session on the application context instead.
                Intrinsics.checkNotNullParameter((ManagementApi) arg, "<anonymous parameter 0>");
                Context applicationContext = activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                AppPrefs apiSession = new AppPrefs(applicationContext);
                Object result;
                try {
                    ManagementApi apiClient = new ManagementApi(apiSession);
                    JSONObject body = new JSONObject().put("night", true);
                    Intrinsics.checkNotNullExpressionValue(body, "put(...)");
                    apiClient.postJson("/rest/adult/try-out", body, true);
                    result = Unit.INSTANCE;
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                // A server failure is only logged, so the local try-out still starts when the post
                // fails.
                Throwable exceptionOrNull = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (exceptionOrNull != null) {
                    Log.w("DorraBex", "Try-out start not recorded on the server", exceptionOrNull);
                }
                SharedPreferences sharedPreferences = apiSession.prefs;
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // Removing the stored try-out policy matters because a level try-out keeps its
                // policy JSON under the same key. The kind "night" written below marks this
                // try-out apart from one of kind "level".
                edit.remove("try_out_policy");
                edit.apply();
                sharedPreferences.edit().putString("try_out_name", "Night internet cut").apply();
                sharedPreferences.edit().putLong("try_out_started", System.currentTimeMillis()).apply();
                sharedPreferences.edit().putString("try_out_kind", "night").apply();
                TryOutKt.showTryOutNotification(applicationContext);
                // Runs only after the name, start time and kind are written, so loadPolicy reads
                // this try-out's values.
                return TryOutKt.loadPolicy(apiSession);
            }
            case 1: {
                Intrinsics.checkNotNullParameter((ManagementApi) arg, "<anonymous parameter 0>");
                Context applicationContext = activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                // After the try-out ends, null is returned rather than a policy.
                TryOutKt.endTryOut(applicationContext);
                return null;
            }
            default: {
                Pair notice = (Pair) arg;
                Intrinsics.checkNotNullParameter(notice, "it");
                return activity.nameOf(notice);
            }
        }
    }
}
