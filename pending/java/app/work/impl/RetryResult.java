/*
 * Retry outcome carrying no data: every instance equals every other, and the hash is the
 * class-name hash alone.
 */
package app.work.impl;

public final class RetryResult extends ResultBase {
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj != null && RetryResult.class == obj.getClass();
    }

    @Override
    public final int hashCode() {
        return RetryResult.class.getName().hashCode();
    }

    @Override
    public final String toString() {
        return "Retry";
    }
}
