/*
 * Failed task outcome carrying a message; equality and hash depend only on the message, and the
 * result always reports itself as retryable.
 */
package app.policy;

import app.work.impl.TaskResult;
import app.work.impl.WorkUtils;

public final class FailureResult extends TaskResult {
    public final String message;

    public FailureResult(String message) {
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FailureResult)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.message, ((FailureResult) obj).message);
    }

    @Override
    public final int hashCode() {
        // The constant true term mirrors retryable=true in toString; a null message throws
        // NullPointerException here.
        return Boolean.hashCode(true) + (this.message.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return WorkUtils.appendTwoStrings(new StringBuilder("Failure(message="), this.message, ", retryable=true)");
    }
}
