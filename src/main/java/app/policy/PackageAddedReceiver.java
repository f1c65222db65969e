/*
 * Reacts to package install and update broadcasts by reading device-protected preferences. For a
 * paired adult-edition device with a stored policy, it hands a PackageCheckTask and a goAsync
 * PendingResult to a new thread.
 */
package app.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PackageAddedReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Uri data = intent.getData();
        String pkg = data != null ? data.getSchemeSpecificPart() : null;
        // Broadcasts whose intent carries no package URI are ignored.
        if (pkg == null) return;

        // Device-protected storage lets this code read preferences even before the user first
        // unlocks the device after boot.
        Context ctx = context.createDeviceProtectedStorageContext();
        SharedPreferences prefs = ctx.getSharedPreferences("dorrabex", 0);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");

        // Acts only for the adult edition with both device_id and device_secret stored. Every
        // other case returns before goAsync, so no PendingResult is left open.
        if (!Intrinsics.areEqual(prefs.getString("edition", null), "adult")) return;
        if (!(prefs.getString("device_id", null) != null && prefs.getString("device_secret", null) != null)) return;

        // A try-out of kind "level" takes precedence. If there is none, or its policy is missing,
        // last_policy_json is used, and with neither the event is dropped.
        String policyJson = Intrinsics.areEqual(prefs.getString("try_out_kind", null), "level")
                ? prefs.getString("try_out_policy", null)
                : null;
        if (policyJson == null) {
            policyJson = prefs.getString("last_policy_json", null);
        }
        if (policyJson == null) return;

        Log.i("DorraBex", "New or updated app: " + pkg + ". Checking it now.");

        boolean replacing = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
        // goAsync is called only after every early return, so each PendingResult taken here goes
        // to PackageCheckTask, which finishes it.
        BroadcastReceiver.PendingResult pending = goAsync();
        ThreadsKt.thread(true, false, null,
                "dorrabex-package-check", -1,
                new PackageCheckTask(intent, context, pkg, replacing, policyJson, pending)
        );
    }
}
