/*
 * Immutable snapshot of four network flags with value equality, read by the network controllers'
 * isConstrained checks. Equality, hashing and the text form all cover the same four fields, so two
 * snapshots with identical flags are interchangeable.
 */
package app.constraint.state;

/**
 * Состояние сети.
 */
public final class NetworkState {
    public final boolean isConnected;
    public final boolean isValidated;
    public final boolean isMetered;
    public final boolean isNotRoaming;

    public NetworkState(boolean isConnected, boolean isValidated, boolean isMetered, boolean isNotRoaming) {
        super();
        this.isConnected = isConnected;
        this.isValidated = isValidated;
        this.isMetered = isMetered;
        this.isNotRoaming = isNotRoaming;
    }

    /**
     * Field-by-field comparison; any single differing flag makes two states unequal.
     */
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof NetworkState))
            return false;
        NetworkState otherNetworkState = (NetworkState) other;
        if (isConnected != otherNetworkState.isConnected)
            return false;
        if (isValidated != otherNetworkState.isValidated)
            return false;
        if (isMetered != otherNetworkState.isMetered)
            return false;
        if (isNotRoaming != otherNetworkState.isNotRoaming)
            return false;

        return true;
    }

    public int hashCode() {
        // The usual 31-multiplier fold over the flags taken as 0 or 1; for example (true, false,
        // true, true) goes 1, then 31, then 962, then 29823.
        int result = isConnected ? 1 : 0;

        result = 31 * result + (isValidated ? 1 : 0);
        result = 31 * result + (isMetered ? 1 : 0);
        result = 31 * result + (isNotRoaming ? 1 : 0);

        return result;
    }

    public String toString() {
        return "NetworkState(isConnected=" + isConnected + ", isValidated=" + isValidated + ", isMetered=" + isMetered + ", isNotRoaming=" + isNotRoaming + ")";
    }
}
