/*
 * Runs one of two confirmation flows, chosen by kind, as a no-argument callback, then passes the
 * outcome to the activity's UI thread. Kind 0 confirms an authenticator token through ManagementApi
 * and hands either the success value or the captured failure to a UiChecksRunnable. Any other kind
 * posts the token to the adult confirm endpoint. It then either finishes a pending signup and
 * links the device, or only reports the email confirmation. The resulting notice is stored on the
 * activity before a UiNoticeRunnable shows it. Failures are caught and turned into failure values
 * or notices, so invoke does not throw them.
 */
package app.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import auth.AuthResult;

import com.dorrabex.dpc.AdultActivity;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.io.Serializable;

import org.json.JSONObject;

public final class ConfirmLinkAction extends Lambda implements Function0 {
    /**
     * Picks the flow in invoke: 0 confirms an authenticator, and any other value confirms the
     * email link.
     */
    public final int kind;
    public final AdultActivity activity;
    public final String token;

    public ConfirmLinkAction(AdultActivity activity, String token, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                String token = this.token;
                Object result;
                try {
                    Context applicationContext = activity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // When this call throws, the Throwable itself takes its place, so the UI
                    // runnable always gets exactly one of the two.
                    result = new ManagementApi(new AppPrefs(applicationContext)).confirmAuthenticator(token);
                } catch (Throwable e) {
                    result = e;
                }
                activity.runOnUiThread(new dorrabex.tasks.UiChecksRunnable(activity, (Serializable) result, 0));
                return Unit.INSTANCE;
            }
            default: {
                Object unit = Unit.INSTANCE;
                Context applicationContext = activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                AppPrefs apiSession = new AppPrefs(applicationContext);
                SharedPreferences sharedPreferences = apiSession.prefs;
                try {
                    String serverUrl = sharedPreferences.getString("server_url", null);
                    // A missing or blank stored server URL is replaced with the default before the
                    // client is built, so the confirm request has a base address.
                    if (serverUrl == null || StringsKt.isBlank(serverUrl)) {
                        apiSession.setServerUrl("https://policy-server.example");
                    }
                    ManagementApi apiClient = new ManagementApi(apiSession);
                    Object confirmResult;
                    try {
                        Intrinsics.checkNotNullParameter(this.token, "token");
                        JSONObject body = new JSONObject().put("token", this.token);
                        Intrinsics.checkNotNullExpressionValue(body, "put(...)");
                        apiClient.postJson("/rest/adult/confirm", body, false);
                        confirmResult = unit;
                    } catch (Throwable e) {
                        // The failure is captured rather than thrown, so the signup-pending check
                        // below still runs even when the confirm post failed.
                        confirmResult = ResultKt.createFailure(e);
                    }
                    Throwable exceptionOrNull = confirmResult instanceof Result.Failure ? ((Result.Failure) confirmResult).exception : null;
                    // With no pending signup, only the confirm outcome matters: success gives a
                    // positive notice, and failure gives the activity's explanation of the error.
                    if (sharedPreferences.getString("signup_pending", null) == null) {
                        if (exceptionOrNull == null) {
                            activity.notice = new Pair("Your email address is confirmed and your account is active. Sign in below.", Boolean.TRUE);
                        } else {
                            activity.notice = new Pair(activity.explain(exceptionOrNull), Boolean.FALSE);
                        }
                    } else {
                        // The device-owner flag from DevicePolicyApplier goes to finishSignup; a
                        // non-null result carries the policy that afterLinked applies.
                        AuthResult auth = apiClient.finishSignup(new DevicePolicyApplier(applicationContext).isDeviceOwner());
                        if (auth != null) {
                            activity.afterLinked(auth.policy);
                            activity.notice = new Pair("Your account is active and this phone is linked to it.", Boolean.TRUE);
                        } else {
                            // When signup did not finish, the confirm error's explanation is
                            // preferred; with no error, the generic not-yet-confirmed text is
                            // used.
                            String message = exceptionOrNull != null ? activity.explain(exceptionOrNull) : null;
                            if (message == null) {
                                message = "The link has not been confirmed yet.";
                            }
                            activity.notice = new Pair(message, Boolean.FALSE);
                        }
                    }
                } catch (Throwable e) {
                    // This outer catch covers failures outside the inner try, such as in
                    // setServerUrl, finishSignup or DevicePolicyApplier, and shows them as a failed
                    // notice.
                    Log.w("DorraBex", "Confirm link failed", e);
                    activity.notice = new Pair(activity.explain(e), Boolean.FALSE);
                }
                // Every path above sets the activity's notice before this point, so the UI
                // runnable always has one to show.
                activity.runOnUiThread(new UiNoticeRunnable(activity, 3));
                return unit;
            }
        }
    }
}
