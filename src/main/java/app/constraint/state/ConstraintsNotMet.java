/*
 * Event carrying an integer reason code for constraints that are not met; two instances are equal
 * exactly when their reason codes match, so they behave as plain values.
 */
package app.constraint.state;

/**
 * Ограничения не выполнены.
 */
public final class ConstraintsNotMet {
    public final int reason;

    public ConstraintsNotMet(int reason) {
        super();
        this.reason = reason;
    }

    /**
     * The reason is the only state, so hashing just the reason in hashCode stays consistent with
     * this equality.
     */
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof ConstraintsNotMet))
            return false;
        ConstraintsNotMet otherConstraintsNotMet = (ConstraintsNotMet) other;
        if (reason == otherConstraintsNotMet.reason)
            return true;

        return false;
    }

    public int hashCode() {
        return Integer.hashCode(reason);
    }

    public String toString() {
        return "ConstraintsNotMet(reason=" + reason + ")";
    }
}
