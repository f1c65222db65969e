/*
 * Runs the follow-up work for a package install or update event that PackageAddedReceiver hands
 * over, with everything it needs captured in fields. It may apply the no-install rule, then
 * reapplies app suspensions decoded from the stored policy JSON when this app is device owner, and
 * then queues a one-time SyncWorker request under the unique name "dorrabex-sync-now".
 * Whatever happens, the PendingResult from goAsync is finished once, in the finally block.
 */
package app.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.policy2.PolicyUtils;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import com.dorrabex.dpc.SyncWorker;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class PackageCheckTask extends Lambda implements Function0 {
    public final Intent intent;
    public final Context context;
    public final String pkg;
    public final boolean replacing;
    public final String policyJson;
    public final BroadcastReceiver.PendingResult pending;

    public PackageCheckTask(Intent intent, Context context, String pkg, boolean replacing, String policyJson, BroadcastReceiver.PendingResult pending) {
        super(0);
        this.intent = intent;
        this.context = context;
        this.pkg = pkg;
        this.replacing = replacing;
        this.policyJson = policyJson;
        this.pending = pending;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            // Only fresh installs reach the no-install rule. A PACKAGE_REPLACED broadcast skips it
            // but still gets the suspension and sync steps.
            if (Intrinsics.areEqual(this.intent.getAction(), "android.intent.action.PACKAGE_ADDED")) {
                PolicyUtils.enforceNoInstallApps(this.context, this.pkg, this.replacing);
            }
            DevicePolicyApplier applier = new DevicePolicyApplier(this.context);
            // Suspensions need device-owner rights, so on other devices this step is skipped
            // rather than failing.
            if (applier.isDeviceOwner()) {
                // Malformed policy JSON is only logged, so the sync request further down still
                // fetches a good policy.
                try {
                    applier.applySuspensions(PolicyDecoder.decode(new JSONObject(this.policyJson)));
                } catch (Exception e) {
                    Log.w("DorraBex", "Could not read the stored policy", e);
                }
            }
            // Queue an immediate one-off sync.
            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(SyncWorker.class);
            Set triggers = CollectionsKt.toSet(new LinkedHashSet<>());
            Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, triggers);
            requestBuilder.setConstraints(constraints);
            OneTimeWorkRequest workRequest = requestBuilder.build();
            WorkManager workManager = WorkManager.getInstance(this.context);
            List<OneTimeWorkRequest> requestList = Collections.singletonList(workRequest);
            workManager.enqueueUniqueWork("dorrabex-sync-now", ExistingWorkPolicy.REPLACE, requestList);
        } catch (Exception e) {
            Log.w("DorraBex", "Could not check the new app", e);
        } finally {
            // Finishing the goAsync result in finally completes the broadcast even after an error.
            // Leaving it unfinished would keep the system waiting on this receiver.
            this.pending.finish();
        }
        return Unit.INSTANCE;
    }
}
