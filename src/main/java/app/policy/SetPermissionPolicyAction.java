/*
 * Wraps one call for later use: when invoked, it sets the device-wide runtime permission policy to
 * the int given at construction. The call goes through the DevicePolicyApplier's manager and admin
 * component, and the result is always Unit.INSTANCE.
 */
package app.policy;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.app.admin.DevicePolicyManager;

public final class SetPermissionPolicyAction extends Lambda implements Function0 {
    public final DevicePolicyApplier policyHolder;
    public final int policy;

    public SetPermissionPolicyAction(DevicePolicyApplier applier, int policy) {
        super(0);
        this.policyHolder = applier;
        this.policy = policy;
    }

    @Override
    public final Object invoke() {
        DevicePolicyManager devicePolicyManager = this.policyHolder.devicePolicyManager;
        devicePolicyManager.setPermissionPolicy(this.policyHolder.adminComponent, this.policy);
        return Unit.INSTANCE;
    }
}
