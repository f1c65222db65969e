/*
 * Value holder for an enrollment's device id, device secret, child name and Policy. It has
 * field-wise equality, hashing and toString.
 */
package app.policy;

import kotlin.jvm.internal.Intrinsics;

public final class EnrollResult {
    public final String childName;
    public final String deviceId;
    public final String deviceSecret;
    public final Policy policy;

    /**
     * The constructor takes deviceId, deviceSecret, childName, then policy, which differs from the
     * field declaration order.
     */
    public EnrollResult(String deviceId, String deviceSecret, String childName, Policy policy) {
        this.deviceId = deviceId;
        this.deviceSecret = deviceSecret;
        this.childName = childName;
        this.policy = policy;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof EnrollResult)) return false;
        EnrollResult that = (EnrollResult) other;
        if (!Intrinsics.areEqual(this.deviceId, that.deviceId)) return false;
        if (!Intrinsics.areEqual(this.deviceSecret, that.deviceSecret)) return false;
        if (!Intrinsics.areEqual(this.childName, that.childName)) return false;
        if (!Intrinsics.areEqual(this.policy, that.policy)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int h = deviceId.hashCode();
        h = h * 31;
        h = (h + deviceSecret.hashCode()) * 31;
        h = (h + childName.hashCode()) * 31;
        h += policy.hashCode();
        return h;
    }

    @Override
    public final String toString() {
        return "EnrollResult(deviceId=" + deviceId + ", deviceSecret=" + deviceSecret + ", childName=" + childName + ", policy=" + policy + ")";
    }
}
