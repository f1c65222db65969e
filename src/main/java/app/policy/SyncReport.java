/*
 * Immutable result record of a policy sync. It holds the policy version, the applied and skipped
 * settings, the private DNS outcome, device-owner status, OS build details, drift and
 * pending-update state, an OEM status and the installed package list. Every field is public and
 * final, so a changed report has to be built anew; withDrift does that for the two drift fields
 * and shares every other value. Equality and hashing cover all fourteen fields.
 */
package app.policy;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class SyncReport {

    /**
     * Compared with == and hashed first, so it seeds the hash chain.
     */
    public final int policyVersion;

    /**
     * Not checked by the constructor, but hashCode calls hashCode on it directly, so a report must
     * hold a list here, even an empty one, before it is hashed.
     */
    public final List<String> applied;

    /**
     * Same rule as applied: hashCode calls it directly, so it must be a list, possibly empty.
     */
    public final List<String> skipped;

    public final String privateDnsResult;

    public final boolean isDeviceOwner;

    public final String event;

    public final String osFingerprint;

    public final String securityPatch;

    public final boolean driftDetected;

    public final String driftedKeys;

    /**
     * Boxed so that null can stand for no pending update; equals and hashCode both accept null
     * here, and null hashes as 0.
     */
    public final Long pendingUpdateReceivedAt;

    public final boolean pendingUpdateIsSecurity;

    public final String oemStatus;

    public final List<String> installedApps;

    public SyncReport(int policyVersion, List<String> applied, List<String> skipped, String privateDnsResult, boolean isDeviceOwner, String event, String osFingerprint, String securityPatch, boolean driftDetected, String driftedKeys, Long pendingUpdateReceivedAt, boolean pendingUpdateIsSecurity, String oemStatus, List<String> installedApps) {
        Intrinsics.checkNotNullParameter(privateDnsResult, "privateDnsResult");
        Intrinsics.checkNotNullParameter(installedApps, "installedApps");
        this.policyVersion = policyVersion;
        this.applied = applied;
        this.skipped = skipped;
        this.privateDnsResult = privateDnsResult;
        this.isDeviceOwner = isDeviceOwner;
        this.event = event;
        this.osFingerprint = osFingerprint;
        this.securityPatch = securityPatch;
        this.driftDetected = driftDetected;
        this.driftedKeys = driftedKeys;
        this.pendingUpdateReceivedAt = pendingUpdateReceivedAt;
        this.pendingUpdateIsSecurity = pendingUpdateIsSecurity;
        this.oemStatus = oemStatus;
        this.installedApps = installedApps;
    }

    /** Copy of the report with only the drift fields replaced. */
    public static SyncReport withDrift(SyncReport report, boolean driftDetected, String driftedKeys) {
        // Passes every field of report through the full constructor and swaps in only the two
        // drift arguments. The three lists are shared with the original, not copied, so a change
        // to one report's list shows in both.
        return new SyncReport(report.policyVersion, report.applied, report.skipped, report.privateDnsResult, report.isDeviceOwner, report.event, report.osFingerprint, report.securityPatch, driftDetected, driftedKeys, report.pendingUpdateReceivedAt, report.pendingUpdateIsSecurity, report.oemStatus, report.installedApps);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SyncReport)) {
            return false;
        }
        SyncReport other = (SyncReport) o;
        // Compares fields in declaration order and stops at the first mismatch; primitives use ==
        // and every object field goes through Intrinsics.areEqual.
        return this.policyVersion == other.policyVersion
                && Intrinsics.areEqual(this.applied, other.applied)
                && Intrinsics.areEqual(this.skipped, other.skipped)
                && Intrinsics.areEqual(this.privateDnsResult, other.privateDnsResult)
                && this.isDeviceOwner == other.isDeviceOwner
                && Intrinsics.areEqual(this.event, other.event)
                && Intrinsics.areEqual(this.osFingerprint, other.osFingerprint)
                && Intrinsics.areEqual(this.securityPatch, other.securityPatch)
                && this.driftDetected == other.driftDetected
                && Intrinsics.areEqual(this.driftedKeys, other.driftedKeys)
                && Intrinsics.areEqual(this.pendingUpdateReceivedAt, other.pendingUpdateReceivedAt)
                && this.pendingUpdateIsSecurity == other.pendingUpdateIsSecurity
                && Intrinsics.areEqual(this.oemStatus, other.oemStatus)
                && Intrinsics.areEqual(this.installedApps, other.installedApps);
    }

    @Override
    public final int hashCode() {
        // Each step adds a field's hash to the running total and multiplies by 31; the last field,
        // installedApps, is added without a multiply. Example: policyVersion 3 gives 93, then an
        // empty applied list (hash 1) gives (1 + 93) * 31 = 2914.
        int result = Integer.hashCode(this.policyVersion) * 31;
        result = (this.applied.hashCode() + result) * 31;
        result = (this.skipped.hashCode() + result) * 31;
        result = (this.privateDnsResult.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.isDeviceOwner) + result) * 31;
        // event, driftedKeys, pendingUpdateReceivedAt and oemStatus may be null and add 0 when
        // they are; the three lists have no such guard.
        result = (result + (this.event == null ? 0 : this.event.hashCode())) * 31;
        result = (this.osFingerprint.hashCode() + result) * 31;
        result = (this.securityPatch.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.driftDetected) + result) * 31;
        result = (result + (this.driftedKeys == null ? 0 : this.driftedKeys.hashCode())) * 31;
        result = (result + (this.pendingUpdateReceivedAt == null ? 0 : this.pendingUpdateReceivedAt.hashCode())) * 31;
        result = (Boolean.hashCode(this.pendingUpdateIsSecurity) + result) * 31;
        result = (result + (this.oemStatus != null ? this.oemStatus.hashCode() : 0)) * 31;
        return this.installedApps.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "ApplyReport(policyVersion=" + this.policyVersion + ", applied=" + this.applied + ", skipped=" + this.skipped
                + ", privateDnsResult=" + this.privateDnsResult + ", isDeviceOwner=" + this.isDeviceOwner + ", event=" + this.event
                + ", osFingerprint=" + this.osFingerprint + ", securityPatch=" + this.securityPatch
                + ", driftDetected=" + this.driftDetected + ", driftedKeys=" + this.driftedKeys
                + ", pendingUpdateReceivedAt=" + this.pendingUpdateReceivedAt
                + ", pendingUpdateIsSecurity=" + this.pendingUpdateIsSecurity + ", oemStatus=" + this.oemStatus
                + ", installedApps=" + this.installedApps + ")";
    }
}
