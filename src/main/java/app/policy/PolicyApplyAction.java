/*
 * Each instance pairs one policy with one target and, when invoked, makes a single
 * DevicePolicyManager call against the target's admin component. Every branch of invoke returns
 * Unit.INSTANCE.
 */
package app.policy;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.List;

/** Applies one device policy setting, chosen by [kind], to the target. */
public final class PolicyApplyAction extends Lambda implements Function0 {

    public final int kind;

    public final Policy policy;

    public final DevicePolicyApplier target;

    public PolicyApplyAction(DevicePolicyApplier target, Policy policy, int kind) {
        super(0);
        this.kind = kind;
        this.target = target;
        this.policy = policy;
    }

    @Override
    public Object invoke() {
        // Kinds 0 to 2 set camera, screen capture and lock timeout; any other value handles
        // keyboards.
        switch (this.kind) {
            case 0:
                this.target.devicePolicyManager.setCameraDisabled(this.target.adminComponent, this.policy.cameraDisabled);
                return Unit.INSTANCE;
            case 1:
                this.target.devicePolicyManager.setScreenCaptureDisabled(this.target.adminComponent, this.policy.screenCaptureDisabled);
                return Unit.INSTANCE;
            case 2:
                this.target.devicePolicyManager.setMaximumTimeToLock(this.target.adminComponent, this.policy.maxTimeToLockMs);
                return Unit.INSTANCE;
            default:
                // Passing null to setPermittedInputMethods allows all input methods, and then
                // nothing is added to applied or skipped. For a list, the boolean result sends a
                // note to applied when the platform accepts it, or to skipped when it refuses.
                List<String> keyboards = this.policy.permittedKeyboards;
                boolean ok = this.target.devicePolicyManager.setPermittedInputMethods(this.target.adminComponent, keyboards);
                if (keyboards != null) {
                    (ok ? this.target.applied : this.target.skipped).add(ok ? "keyboards:limited" : "keyboards (refused by platform)");
                }
                return Unit.INSTANCE;
        }
    }
}
