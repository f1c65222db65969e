/*
 * Holds seven device-policy steps behind one invoke(), chosen by the index given at construction.
 * Each step works on the DevicePolicyApplier's manager, admin component or context, and every step
 * returns Unit.INSTANCE. Index 2 sets opportunistic private DNS through ApiHelpers, 4 clears the
 * packages the user may not control (API 30) and any value above 5 turns off every lock task
 * feature (API 28). The others call DevicePolicyManager or startActivity directly.
 */
package app.policy;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import java.util.Collections;

import com.dorrabex.dpc.KioskActivity;

public final class PolicyAction extends Lambda implements Function0 {
    public final int index;
    public final DevicePolicyApplier policyHolder;

    public PolicyAction(DevicePolicyApplier applier, int index) {
        super(0);
        this.index = index;
        this.policyHolder = applier;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0: {
                DevicePolicyApplier applier = this.policyHolder;
                DevicePolicyManager devicePolicyManager = applier.devicePolicyManager;
                // An empty array leaves no package allowed in lock task mode.
                String[] emptyArray = new String[0];
                devicePolicyManager.setLockTaskPackages(applier.adminComponent, emptyArray);
                return Unit.INSTANCE;
            }
            case 1: {
                DevicePolicyApplier applier = this.policyHolder;
                DevicePolicyManager devicePolicyManager = applier.devicePolicyManager;
                // Only preferred activities registered for this app's own package are cleared.
                devicePolicyManager.clearPackagePersistentPreferredActivities(applier.adminComponent, applier.context.getPackageName());
                return Unit.INSTANCE;
            }
            case 2: {
                DevicePolicyApplier applier = this.policyHolder;
                ApiHelpers.setPrivateDnsOpportunistic(applier.devicePolicyManager, applier.adminComponent);
                return Unit.INSTANCE;
            }
            case 3: {
                DevicePolicyApplier applier = this.policyHolder;
                // KioskActivity is started from the applier's context with a fixed set of flags.
                applier.context.startActivity(new Intent(applier.context, KioskActivity.class).addFlags(268468224));
                return Unit.INSTANCE;
            }
            case 4: {
                DevicePolicyApplier applier = this.policyHolder;
                applier.devicePolicyManager.setUserControlDisabledPackages(applier.adminComponent, Collections.emptyList());
                return Unit.INSTANCE;
            }
            case 5: {
                DevicePolicyApplier applier = this.policyHolder;
                // Uninstall is blocked for this app's own package; the value passed is always
                // true.
                applier.devicePolicyManager.setUninstallBlocked(applier.adminComponent, applier.context.getPackageName(), true);
                return Unit.INSTANCE;
            }
            default: {
                DevicePolicyApplier applier = this.policyHolder;
                applier.devicePolicyManager.setLockTaskFeatures(applier.adminComponent, DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
                return Unit.INSTANCE;
            }
        }
    }
}
