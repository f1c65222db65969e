/*
 * Immutable record of one change: a numeric id, a summary, an effective time stored as a long, and
 * that time's display text. Equality compares all four fields in the order id, summary,
 * effectiveAt, effectiveText. The hash folds the same fields in the same order.
 */
package app.policy;

import app.work.impl.WorkUtils;

import kotlin.jvm.internal.Intrinsics;

public final class Change {
    public final long id;
    public final String summary;
    public final long effectiveAt;
    public final String effectiveText;

    /**
     * The parameters come in the order id, effectiveAt, summary, effectiveText, which differs from
     * the field order. Callers must pass the long time second and the summary third.
     */
    public Change(long id, long effectiveAt, String summary, String effectiveText) {
        this.id = id;
        this.summary = summary;
        this.effectiveAt = effectiveAt;
        this.effectiveText = effectiveText;
    }


    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Change)) {
            return false;
        }
        Change other = (Change) obj;
        if (this.id != other.id) {
            return false;
        }
        if (!Intrinsics.areEqual(this.summary, other.summary)) {
            return false;
        }
        if (this.effectiveAt != other.effectiveAt) {
            return false;
        }
        return Intrinsics.areEqual(this.effectiveText, other.effectiveText);
    }

    public final int hashCode() {
        // Starts the multiply-by-31 chain from the id's hash. The summary, then effectiveAt, then
        // effectiveText are each added and carried forward. Swapping the order would change every
        // hash value.
        int idHash = Long.hashCode(this.id) * 31;
        int summaryHash = (idHash + this.summary.hashCode()) * 31;
        long at = this.effectiveAt;
        // effectiveText is dereferenced directly, so it must be non-null for hashing. Equality
        // alone does not impose that.
        return this.effectiveText.hashCode() + ((Long.hashCode(at) + summaryHash) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Change(id=");
        sb.append(this.id);
        sb.append(", summary=");
        sb.append(this.summary);
        sb.append(", effectiveAt=");
        sb.append(this.effectiveAt);
        sb.append(", effectiveText=");
        return WorkUtils.appendTwoStrings(sb, this.effectiveText, ")");
    }
}
