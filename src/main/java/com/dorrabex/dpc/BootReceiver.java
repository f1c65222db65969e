/*
 * Reacts to boot completion, locked boot completion and replacement of this package by reapplying
 * the device policy off the main thread. Once it has confirmed stored device credentials, it
 * schedules the regular sync work. It then calls goAsync so a background thread can sync the
 * policy, apply it, report the outcome and record the sync time. The pending result is finished in
 * every case, and a failure is only logged because the scheduled work retries.
 */
package com.dorrabex.dpc;

import app.policy.AppPrefs;
import app.policy.SyncReport;
import app.policy.DevicePolicyApplier;
import app.policy.ManagementApi;
import app.policy.Policy;
import app.policy2.PolicyUtils;

import kotlin.collections.CollectionsKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * Reapplies the policy after a restart or an app update.
 */
public final class BootReceiver extends BroadcastReceiver {

    public static final String TAG = "KinGuard";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action returns at once, so unrelated broadcasts do nothing.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) &&
                !Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action) &&
                !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;

        AppPrefs prefs = new AppPrefs(context);
        // Without stored credentials the receiver returns before scheduling work or starting a
        // thread.
        if (!prefs.hasDeviceCredentials()) return;

        // Schedule the regular work first, so it can retry if the direct reapply fails.
        PolicyUtils.scheduleSyncWork(context);

        // goAsync keeps the broadcast alive after onReceive returns. finish must be called exactly
        // once, and the finally block guarantees that.
        PendingResult pendingResult = goAsync();

        new Thread(() -> {
            try {
                reapply(prefs, context, this, intent, pendingResult);
            } catch (Exception e) {
                Log.w(TAG, "Reapply after restart failed, scheduled work will retry", e);
            } finally {
                pendingResult.finish();
            }
        }).start();
    }

    private void reapply(AppPrefs prefs, Context context, BootReceiver receiver,
                         Intent intent, BroadcastReceiver.PendingResult pendingResult) throws Exception {
        ManagementApi api = new ManagementApi(prefs);
        DevicePolicyApplier applier = new DevicePolicyApplier(context);
        List<String> emptyList;
        // The status sent with the sync comes from the applier, built from a newly constructed
        // Policy of fixed values and the trigger name for this action.
        Policy synced = api.syncReport(DevicePolicyApplier.buildStatus(applier,
                new Policy("unknown", -1, "", "active", emptyList = Collections.emptyList(), true, null,
                        emptyList, emptyList, false, emptyList, null, null, false, false, "prompt", 0L,
                        emptyList, "hold", 120, 300, false, false, false, emptyList, emptyList, emptyList,
                        emptyList, emptyList, emptyList, emptyList, false, emptyList, false, "women", null,
                        false, emptyList, null, null, null, -99, null),
                receiver.triggerName(intent.getAction())));
        // A null policy skips applying, reporting and updating the last sync time.
        if (synced == null) return;

        SyncReport report = applier.applyPolicy(synced);
        api.syncReport(report);
        // The last sync time is recorded only after the report has been sent.
        prefs.setLastSync(System.currentTimeMillis());
        if (!report.skipped.isEmpty()) {
            Log.w(TAG, "After restart, not in force: "
                    .concat(CollectionsKt.joinToString(report.skipped, ", ", "", "", -1, "...", null)));
        }
    }

    private String triggerName(String action) {
        // ACTION_BOOT_COMPLETED falls through to the default, so each of the three accepted
        // actions gets its own name.
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) return "restarted";
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return "app_updated";
        return "restarted_unlocked";
    }
}
