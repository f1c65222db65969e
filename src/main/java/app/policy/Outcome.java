/*
 * Immutable pair of a message and an installing flag, compared by value; the constructor rejects a
 * null message through Intrinsics.
 */
package app.policy;

import kotlin.jvm.internal.Intrinsics;

public final class Outcome {
    public final boolean installing;
    public final String message;

    public Outcome(String message, boolean installing) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.message = message;
        this.installing = installing;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Outcome) {
                Outcome outcome = (Outcome) other;
                if (Intrinsics.areEqual(this.message, outcome.message) && this.installing == outcome.installing) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Message hash times 31 plus the flag's hash, covering the same two fields that equals
        // compares.
        return Boolean.hashCode(this.installing) + (this.message.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Outcome(message=" + this.message + ", installing=" + this.installing + ")";
    }
}
