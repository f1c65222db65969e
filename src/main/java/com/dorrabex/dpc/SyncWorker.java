/*
 * Runs one background sync with the management server. If the device is enrolled, it sends a
 * status built around the last applied version and may receive a policy back. It notes which
 * restrictions had lapsed, applies the policy, and records the version and sync time. It then
 * sends a second status carrying the drift result, refreshes the protection service and checks
 * whether an app update is due. A 401 marks the device orphaned and ends in success, while other
 * HTTP or general failures ask WorkManager to retry.
 */
package com.dorrabex.dpc;

import kotlin.collections.CollectionsKt;

import app.policy.SyncReport;
import app.policy.AppPrefs;
import app.policy.DevicePolicyApplier;
import app.policy.HttpException;
import app.policy.ManagementApi;
import app.policy.Policy;
import app.policy.ProtectionManager;
import app.policy.SelfUpdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.util.Collection;
import java.util.Collections;

import kotlin.coroutines.Continuation;

public final class SyncWorker extends CoroutineWorker {
    /**
     * Log tag shared with SelfUpdateReceiver.
     */
    public static final String TAG = "DorraBex";

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Object doWork(Continuation<? super ListenableWorker.Result> cont) {
        AppPrefs prefs = new AppPrefs(getApplicationContext());
        // Nothing can be sent without credentials; success rather than retry stops WorkManager
        // from rescheduling this run.
        if (!prefs.hasDeviceCredentials()) {
            Log.i(TAG, "Not enrolled, nothing to sync");
            return ListenableWorker.Result.success();
        }
        try {
            ManagementApi api = new ManagementApi(prefs);

            DevicePolicyApplier applier = new DevicePolicyApplier(getApplicationContext());
            // -1 when no version has ever been stored.
            int appliedVersion = prefs.prefs.getInt("applied_version", -1);
            // Placeholder policy that only carries the last applied version
            Policy localPolicy = new Policy(
                    "unknown", appliedVersion, "", "active", Collections.emptyList(), true,
                    null, Collections.emptyList(), Collections.emptyList(), false,
                    Collections.emptyList(), null, null, false, false,
                    "prompt", 0L, Collections.emptyList(), "hold", 120,
                    300, false, false, false, Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                    false, Collections.emptyList(), false, "women", null,
                    false, Collections.emptyList(), null, null, null, -99, null);
            // A null reply means nothing to apply, and the worker ends without changing local
            // state.
            Policy policy = api.syncReport(
                    DevicePolicyApplier.buildStatus(applier, localPolicy, null));
            if (policy == null) {
                return ListenableWorker.Result.success();
            }
            // Measured before applyPolicy, because applying puts the restrictions back in force
            // and would hide which ones had lapsed.
            Collection<String> drifted = applier.unappliedRestrictions(policy);
            if (!drifted.isEmpty()) {
                Log.w(TAG, "Settings no longer in force: ".concat(
                        CollectionsKt.joinToString(drifted, ", ", "", "", -1, "...", null)));
            }
            SyncReport report = applier.applyPolicy(policy);
            // When nothing drifted, the flag is false and the text null; otherwise the names are
            // joined with ", ".
            report = SyncReport.withDrift(report, !drifted.isEmpty(),
                    drifted.isEmpty() ? null : CollectionsKt.joinToString(drifted, ", ", "", "", -1, "...", null));
            // Saved before the second syncReport, so a failure there still leaves the new version
            // and sync time recorded before the catch asks for a retry.
            prefs.setAppliedVersion(policy.version);
            prefs.setLastSync(System.currentTimeMillis());
            api.syncReport(report);

            ProtectionManager.updateProtectionService(getApplicationContext());
            SelfUpdater.INSTANCE.checkForUpdateIfDue(getApplicationContext());

            if (!report.skipped.isEmpty()) {
                Log.w(TAG, "Skipped: ".concat(
                        CollectionsKt.joinToString(report.skipped, ", ", "", "", -1, "...", null)));
            }
            return ListenableWorker.Result.success();
        } catch (HttpException e) {
            // 401 sets "orphaned" in device-protected preferences and returns success, so the
            // worker does not keep retrying a device the server no longer knows.
            if (e.code == 401) {
                Log.w(TAG, "This device is no longer registered with the server");
                SharedPreferences devicePrefs = getApplicationContext().createDeviceProtectedStorageContext()
                        .getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
                devicePrefs.edit().putBoolean("orphaned", true).apply();
                return ListenableWorker.Result.success();
            }
            Log.w(TAG, "Sync refused (" + e.code + "), will retry", e);
            return ListenableWorker.Result.retry();
        } catch (Exception e) {
            // Catches any other failure, including one from applyPolicy, and asks WorkManager to
            // retry the whole sync.
            Log.w(TAG, "Sync failed, will retry", e);
            return ListenableWorker.Result.retry();
        }
    }
}
