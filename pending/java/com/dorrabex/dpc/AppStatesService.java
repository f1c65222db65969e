/*
 * Handles each batch of app state reports. It sorts the reports, keeps the first four, and formats
 * each as one line with the time, a short app name and the joined non-blank text. The joined lines
 * are stored in device protected preferences. It then scans the whole batch, not just the four
 * kept, and enqueues a one-time sync job under a fixed unique name if any report has severity 2 or
 * allStatesReported is set. Preferences are written with apply, so they are saved asynchronously.
 */
package com.dorrabex.dpc;

import app.policy.ItemComparator;
import dorrabex.tasks.WorkContinuation;
import dorrabex.tasks.WorkManagerHelper;
import app.work.impl.WorkConstraints;
import app.work.impl.WorkRequest;
import app.work.impl.WorkRequestBuilder;
import app.work.impl.WorkRequestBuilderImpl;

import collections.CollectionUtils;

import feedback.AppState;
import feedback.AppStatesReceiver;

import spec.WorkSpec;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;

import text.StringChecks;
import text.StringUtils;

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
public final class AppStatesService extends AppStatesReceiver {

    @Deprecated
    public static final int MAX_CHARS = 300;
    @Deprecated
    public static final int MAX_STATES = 4;
    @Deprecated
    public static final int MAX_TOTAL = 1200;
    @Deprecated
    public static final String TAG = "KinGuard";

    @Override
    public void onReceive(Collection<? extends AppState> states,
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
        for (Object item : CollectionUtils.take(CollectionUtils.sortedWith(states,
                new ItemComparator(3)), MAX_STATES)) {
            AppState state = (AppState) item;
            CharSequence time = DateFormat.format("HH:mm", state.timestamp);
            // Severity 2 marks a reported problem
            boolean problem = state.severity == 2;
            String app = shortName(state.packageName);
            // Blank fields become null so the loop below drops them. For example, a blank key,
            // message "retry" and data "x" join as "retry — x".
            String message = !StringChecks.isBlank(state.key) ? state.key : null;
            String resolution = state.message != null && !StringChecks.isBlank(state.message)
                    ? state.message : null;
            String details = state.data;
            if (details == null || StringChecks.isBlank(details)) {
                details = null;
            }
            String[] parts = {message, resolution, details};
            List<String> present = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                if (parts[i] != null) {
                    present.add(parts[i]);
                }
            }
            // Each line's text is capped at MAX_CHARS. Four full lines plus their time and app
            // prefixes exceed MAX_TOTAL, so the second cap below can cut the last line.
            String text = StringUtils.truncate(MAX_CHARS,
                    CollectionUtils.joinToString(present, " \u2014 ", null, 62));
            String label = problem ? " problem" : "";
            blocks.add(time + " " + app + label + ": " + text);
            Log.i(TAG, "Report from " + state.packageName + " (" + (problem ? "problem" : "information")
                    + "): " + state.key + " " + state.message);
        }

        String journal = StringUtils.truncate(MAX_TOTAL,
                CollectionUtils.joinToString(blocks, "\n", null, 62));
        SharedPreferences.Editor edit = prefs.edit();
        // A blank summary removes the key rather than storing an empty string.
        if (StringChecks.isBlank(journal)) {
            edit.remove("oem_feedback");
        } else {
            edit.putString("oem_feedback", journal);
        }
        edit.apply();

        // Sync right away only when a problem was reported or allStatesReported is set.
        boolean crashes = false;
        for (AppState state : states) {
            if (state.severity != 2) continue;
            crashes = true;
            break;
        }
        if (!crashes && !allStatesReported) return;

        Context applicationContext = getApplicationContext();
        WorkRequestBuilder builder = new WorkRequestBuilderImpl(SyncWorker.class, 0);
        Set contentUriTriggers = CollectionUtils.toSet(new LinkedHashSet<>());
        WorkConstraints constraints = new WorkConstraints(2, false, false, false, false, -1L, -1L,
                contentUriTriggers);
        ((WorkSpec) builder.workSpec).constraints = constraints;
        WorkRequest request = (WorkRequest) builder.build();
        WorkManagerHelper workManager = WorkManagerHelper.getInstance(applicationContext);
        List requests = Collections.singletonList(request);
        // Enqueued under a fixed unique name, so repeated problem reports all target the same
        // named work instead of starting unrelated chains.
        new WorkContinuation(workManager, "dorrabex-sync-now", 1, requests).enqueue();
    }

    /**
     * Package names that StringUtils.contains matches against either fixed word get a fixed label.
     * All others are shortened by StringUtils.abbreviate.
     */
    private String shortName(String pkg) {
        if (StringUtils.contains(pkg, "knox", false)) return "Knox";
        if (StringUtils.contains(pkg, "chrome", false)) return "Chrome";
        return StringUtils.abbreviate(pkg);
    }

}
