/*
 * Handles each batch of app state reports. It sorts the reports, keeps the first four, and formats
 * each as one line with the time, a short app name and the joined non-blank text. The joined lines
 * are stored in device protected preferences. It then scans the whole batch, not just the four
 * kept, and enqueues a one-time sync job under a fixed unique name if any report has severity 2 or
 * allStatesReported is set. Preferences are written with apply, so they are saved asynchronously.
 */
package com.dorrabex.dpc;

import app.policy.ItemComparator;
import androidx.enterprise.feedback.KeyedAppStatesService;
import androidx.enterprise.feedback.ReceivedKeyedAppState;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives app state reports, keeps a short summary of the newest ones in the device
 * protected preferences and asks for an immediate sync when a problem was reported.
 */
public final class AppStatesService extends KeyedAppStatesService {

    public static final int MAX_CHARS = 300;
    public static final int MAX_STATES = 4;
    public static final int MAX_TOTAL = 1200;
    public static final String TAG = "KinGuard";

    @Override
    public void onReceive(Collection<ReceivedKeyedAppState> states,
                          boolean allStatesReported) {
        // An empty batch leaves the stored summary untouched and schedules nothing.
        if (states.isEmpty()) return;

        // Device protected storage can be read and written before the user unlocks after a
        // restart, so the summary can be saved then too.
        Context deviceContext = getApplicationContext()
                .createDeviceProtectedStorageContext();
        SharedPreferences prefs = deviceContext
                .getSharedPreferences("dorrabex", Context.MODE_PRIVATE);

        List<String> blocks = new ArrayList<>();
        // Only the first MAX_STATES reports after sorting are summarised. Later ones still count
        // in the severity check further down.
        for (Object item : CollectionsKt.take(CollectionsKt.sortedWith(states,
                new ItemComparator(3)), MAX_STATES)) {
            ReceivedKeyedAppState state = (ReceivedKeyedAppState) item;
            CharSequence time = DateFormat.format("HH:mm", state.getTimestamp());
            // Severity 2 marks a reported problem
            boolean problem = state.getSeverity() == 2;
            String app = shortName(state.getPackageName());
            // Blank fields become null so the loop below drops them. For example, a blank key,
            // message "retry" and data "x" join as "retry — x".
            String key = !StringsKt.isBlank(state.getKey()) ? state.getKey() : null;
            String message = state.getMessage() != null && !StringsKt.isBlank(state.getMessage())
                    ? state.getMessage() : null;
            String details = state.getData();
            if (details == null || StringsKt.isBlank(details)) {
                details = null;
            }
            String[] parts = {key, message, details};
            List<String> present = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                if (parts[i] != null) {
                    present.add(parts[i]);
                }
            }
            // Each line's text is capped at MAX_CHARS. Four full lines plus their time and app
            // prefixes exceed MAX_TOTAL, so the second cap below can cut the last line.
            String text = StringsKt.take(
                    CollectionsKt.joinToString(present, " \u2014 ", "", "", -1, "...", null), MAX_CHARS);
            String label = problem ? " problem" : "";
            blocks.add(time + " " + app + label + ": " + text);
            Log.i(TAG, "Report from " + state.getPackageName() + " (" + (problem ? "problem" : "information")
                    + "): " + state.getKey() + " " + state.getMessage());
        }

        String journal = StringsKt.take(
                CollectionsKt.joinToString(blocks, "\n", "", "", -1, "...", null), MAX_TOTAL);
        SharedPreferences.Editor edit = prefs.edit();
        // A blank summary removes the key rather than storing an empty string.
        if (StringsKt.isBlank(journal)) {
            edit.remove("oem_feedback");
        } else {
            edit.putString("oem_feedback", journal);
        }
        edit.apply();

        // Sync right away only when a problem was reported or allStatesReported is set.
        boolean problemReported = false;
        for (ReceivedKeyedAppState state : states) {
            if (state.getSeverity() != 2) continue;
            problemReported = true;
            break;
        }
        if (!problemReported && !allStatesReported) return;

        Context applicationContext = getApplicationContext();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SyncWorker.class);
        Set contentUriTriggers = CollectionsKt.toSet(new LinkedHashSet<>());
        Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L,
                contentUriTriggers);
        builder.setConstraints(constraints);
        OneTimeWorkRequest request = builder.build();
        WorkManager workManager = WorkManager.getInstance(applicationContext);
        List<OneTimeWorkRequest> requests = Collections.singletonList(request);
        // Enqueued under a fixed unique name, so repeated problem reports all target the same
        // named work instead of starting unrelated chains.
        workManager.enqueueUniqueWork("dorrabex-sync-now", ExistingWorkPolicy.REPLACE, requests);
    }

    /**
     * Package names that contain either fixed word get a fixed label. All others are shortened to
     * their last dot-separated part.
     */
    private String shortName(String pkg) {
        if (StringsKt.contains(pkg, "knox", false)) return "Knox";
        if (StringsKt.contains(pkg, "chrome", false)) return "Chrome";
        return StringsKt.substringAfterLast(pkg, '.', pkg);
    }

}
