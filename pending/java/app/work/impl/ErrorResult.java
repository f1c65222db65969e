/*
 * Failure value wrapping a Throwable; its string form shows only the cause's message, such as
 * "FAILURE (timeout)".
 */
package app.work.impl;

import app.policy2.PolicyUtils;

public final class ErrorResult extends PolicyUtils {
    public final Throwable cause;

    public ErrorResult(Throwable th) {
        this.cause = th;
    }

    @Override
    public final String toString() {
        return "FAILURE (" + this.cause.getMessage() + ')';
    }
}
