/*
 * Immutable result that holds a success flag and a message. Equality and hashing use both fields.
 */
package app.policy;

import app.work.impl.WorkUtils;

import kotlin.jvm.internal.Intrinsics;

public final class TakeControlOutcome {

    public final boolean ok;

    public final String message;

    public TakeControlOutcome(boolean ok, String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.ok = ok;
        this.message = message;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return obj instanceof TakeControlOutcome && this.ok == ((TakeControlOutcome) obj).ok && Intrinsics.areEqual(this.message, ((TakeControlOutcome) obj).message);
        }
        return true;
    }

    public final int hashCode() {
        // The hash is the flag's hash times 31 plus the message hash. For example, ok=true
        // contributes 1231*31 = 38161 before the message hash is added. The message is
        // dereferenced here, so it must be non-null.
        return this.message.hashCode() + (Boolean.hashCode(this.ok) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Outcome(ok=");
        sb.append(this.ok);
        sb.append(", message=");
        return WorkUtils.appendTwoStrings(sb, this.message, ")");
    }
}
