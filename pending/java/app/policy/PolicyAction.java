/*
 * Holds seven device-policy steps behind one invoke(), chosen by the index given at construction.
 * Each step works on the DevicePolicyApplier's manager, admin component or context, and every step
 * returns J0.h_2.a. Indexes 2, 4 and any value above 5 hand the work to F.a_2.c, L.d_2.y and
 * L.d_2.x. The others call DevicePolicyManager or startActivity directly.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import com.dorrabex.dpc.KioskActivity;

public final class PolicyAction extends Z0.i_2 implements Y0.a_2 {
    public final int index;
    public final DevicePolicyApplier policyHolder;

    public PolicyAction(DevicePolicyApplier devicePolicyApplier, int i) {
        super(0);
        this.index = i;
        this.policyHolder = devicePolicyApplier;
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
                return J0.h_2.a;
            }
            case 1: {
                DevicePolicyApplier applier = this.policyHolder;
                DevicePolicyManager devicePolicyManager = applier.devicePolicyManager;
                // Only preferred activities registered for this app's own package are cleared.
                devicePolicyManager.clearPackagePersistentPreferredActivities(applier.adminComponent, applier.context.getPackageName());
                return J0.h_2.a;
            }
            case 2: {
                DevicePolicyApplier applier = this.policyHolder;
                F.a_2.c(applier.devicePolicyManager, applier.adminComponent);
                return J0.h_2.a;
            }
            case 3: {
                DevicePolicyApplier applier = this.policyHolder;
                // KioskActivity is started from the applier's context with a fixed set of flags.
                applier.context.startActivity(new Intent(applier.context, KioskActivity.class).addFlags(268468224));
                return J0.h_2.a;
            }
            case 4: {
                DevicePolicyApplier applier = this.policyHolder;
                L.d_2.y(applier.devicePolicyManager, applier.adminComponent);
                return J0.h_2.a;
            }
            case 5: {
                DevicePolicyApplier applier = this.policyHolder;
                // Uninstall is blocked for this app's own package; the value passed is always
                // true.
                applier.devicePolicyManager.setUninstallBlocked(applier.adminComponent, applier.context.getPackageName(), true);
                return J0.h_2.a;
            }
            default: {
                DevicePolicyApplier applier = this.policyHolder;
                L.d_2.x(applier.devicePolicyManager, applier.adminComponent);
                return J0.h_2.a;
            }
        }
    }
}
