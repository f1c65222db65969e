/*
 * Background job built in one of two modes. Mode 0 checks in with the parent app: it sends a
 * status report built from a default Policy, applies whatever policy comes back, records the sync
 * time or the error in the session, and queues a CheckInUpdater on the UI thread. Mode 1 registers
 * using an address and a device name, then queues a CallbackRunnable with the result. Both modes
 * return Unit after queuing the UI work. Failures become user-facing messages instead of
 * propagating: Exceptions in mode 0 and any Throwable in mode 1.
 */
package app.policy;

import app.work.impl.TaskResult;
import app.work.impl.WorkUtils;

import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.dorrabex.dpc.StatusActivity;

import java.util.Collections;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import dorrabex.tasks.CallbackRunnable;

/**
 * Runs a manual check-in (mode 0) or a registration (mode 1) off the UI thread
 * and hands the result back on the UI thread.
 */
public final class RegistrationTask extends Lambda implements Function0 {

    /**
     * Chooses the branch in invoke. Any value other than 0 takes the registration branch.
     */
    public final int mode;
    
    /**
     * What payload and secondary hold depends on mode. In mode 0 they are the AppPrefs and the
     * DevicePolicyApplier; in mode 1 they are the address and the device name.
     */
    public final Object payload;
    
    public final Object secondary;
    
    public final StatusActivity activity;
    
    public final Button button;
    
    public final TextView statusView;

    /* Sets up either the check-in task (mode 0) or the registration task (mode 1). */
    public RegistrationTask(DevicePolicyApplier applier, AppPrefs session,
            Button button, TextView statusView, StatusActivity activity) {
        // The superclass receives 0, matching invoke taking no argument.
        super(0);
        this.mode = 0;
        this.payload = session;
        this.secondary = applier;
        this.activity = activity;
        this.button = button;
        this.statusView = statusView;
    }

    public RegistrationTask(StatusActivity activity, String address, String deviceName,
            Button button, TextView statusView) {
        super(0);
        this.mode = 1;
        this.activity = activity;
        this.payload = address;
        this.secondary = deviceName;
        this.button = button;
        this.statusView = statusView;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                SyncReport report;
                DevicePolicyApplier applier = (DevicePolicyApplier) secondary;
                AppPrefs session = (AppPrefs) payload;
                Pair<Boolean, CharSequence> outcome;
                try {
                    ManagementApi api = new ManagementApi(session);
                    List<String> empty = Collections.emptyList();
                    // Builds the status from a freshly made Policy of fixed default values
                    // together with the text "checked_by_hand". syncReport's reply is the policy
                    // to apply, or null.
                    Policy current = api.syncReport(DevicePolicyApplier.buildStatus(applier, new Policy(
                            "unknown", -1, "", "active",
                            empty, true, null, empty, empty, false,
                            empty, null, null, false, false,
                            "prompt", 0L, empty,
                            "hold", 120, 300, false, false, false, empty,
                            empty, empty, empty, empty, empty, empty, false,
                            empty, false, "women", null, false, empty, null,
                            null, null, -99, null),
                                "checked_by_hand"));
                    // A null reply counts as failure. Nothing is applied, and the session's last
                    // sync time and last error are left as they were.
                    if (current == null) {
                        outcome = new Pair<>(Boolean.FALSE,
                                "The parent app had nothing to send back. Try again.");
                    } else {
                        // Settings the applier skipped are reported to the user, but the check-in
                        // still counts as a success.
                        report = applier.applyPolicy(current);
                        List<String> skipped = report.skipped;
                        // The sync time is stamped and the previous error cleared only after
                        // applyPolicy returns. A throw from applying therefore goes to the error
                        // branch instead.
                        session.setLastSync(System.currentTimeMillis());
                        session.setLastError(null);
                        StringBuilder sb = new StringBuilder();
                        sb.append("Checked in. Level: " + current.id + ".");
                        if (!skipped.isEmpty()) {
                            sb.append("\n" + skipped.size()
                                    + " setting(s) did not take: ");
                            // Lists skipped settings separated by commas. For example,
                            // ["camera","wifi"] adds "2 setting(s) did not take: camera, wifi".
                            sb.append(CollectionsKt.joinToString(skipped, ", ", "", "", -1, "...", null));
                        }
                        String msg = sb.toString();
                        Intrinsics.checkNotNullExpressionValue(msg, "toString(...)");
                        outcome = new Pair<>(Boolean.TRUE, msg);
                    }
                } catch (Exception ex) {
                    String msg;
                    // A 401 gets the "no longer on its list" message. Any other HTTP code is shown
                    // in the text, so 503 gives "(503)". Any other exception shows its class's
                    // simple name, such as SocketTimeoutException.
                    if (ex instanceof HttpException && ((HttpException) ex).code == 401) {
                        msg = "The parent app no longer has this device on its list.";
                    } else if (ex instanceof HttpException) {
                        HttpException http = (HttpException) ex;
                        msg = WorkUtils.appendIntAndString(
                                new StringBuilder("The parent app refused the check-in ("),
                                http.code, ").");
                    } else {
                        msg = WorkUtils.joinThreeStrings(
                                "Could not reach the parent app (",
                                ex.getClass().getSimpleName(),
                                "). Check this phone is on the network.");
                    }
                    // Only a 401 sets the orphaned flag. SharedPreferences apply() writes it
                    // asynchronously.
                    if (ex instanceof HttpException && ((HttpException) ex).code == 401) {
                        // The parent app says this device is not on its list.
                        session.prefs.edit().putBoolean("orphaned", true).apply();
                    }
                    // Every failure path stores its message as the session's last error before the
                    // UI is updated.
                    session.setLastError(msg);
                    outcome = new Pair<>(Boolean.FALSE, msg);
                }
                // Views may only be touched on the UI thread, while invoke runs off it, so the
                // update is posted as a runnable.
                activity.runOnUiThread(new CheckInUpdater(activity, button, statusView, outcome,
                    session, applier));
                return Unit.INSTANCE;
            }
            default: {
                TaskResult result;
                try {
                    // Catches Throwable, not just Exception, so any failure still reaches the UI
                    // as a FailureResult with a retry hint.
                    new DevicePolicyApplier(activity).register((String) payload, (String) secondary);
                    result = new SuccessResult(new AppPrefs(activity).prefs.getString("child_name", "This device"));
                } catch (Throwable t) {
                    String message;
                    Log.w("DorraBex", "Registration threw", t);
                    message = WorkUtils.joinThreeStrings("Could not register (", t.getClass().getSimpleName(),
                            "). Check the address and try again.");
                    result = new FailureResult(message);
                }
                activity.runOnUiThread(new CallbackRunnable(activity, result, button, statusView, 2));

                return Unit.INSTANCE;
            }
        }
    }
}
