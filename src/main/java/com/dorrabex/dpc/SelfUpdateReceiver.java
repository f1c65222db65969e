/*
 * Receives PackageInstaller status results for the app's own update. A pending user action
 * launches the system confirmation screen and success is only logged. Any other status is logged,
 * saved as "self_update_message" in device-protected preferences, and followed by
 * SelfUpdater.restoreInstallRestrictions.
 */
package com.dorrabex.dpc;

import app.policy.SelfUpdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.util.Log;

public final class SelfUpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing status extra counts as STATUS_FAILURE, so it takes the failure path below.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no
                    // activity task; any launch error is dropped.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable ignored) {}
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.i(SyncWorker.TAG, "Self-update installed");
            return;
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // With no message the stored text ends in e.g. "status 1".
        if (message == null) message = "status ".concat(Integer.toString(status));
        Log.w(SyncWorker.TAG, "Self-update failed: ".concat(message));
        SharedPreferences prefs = context.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
        prefs.edit().putString("self_update_message", "The update was not installed: ".concat(message)).apply();
        SelfUpdater.restoreInstallRestrictions(context);
    }
}
