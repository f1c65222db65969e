/*
 * Lets at most the given number of callers run a function at once; other callers wait for a permit.
 */
package app.work.impl;

import java.util.concurrent.Semaphore;

import kotlin.jvm.functions.Function1;

public final class LockGuard {
    private final Semaphore permits;

    public LockGuard(int permits) {
        this.permits = new Semaphore(permits);
    }

    public final Object withLock(Object argument, Function1 action) {
        this.permits.acquireUninterruptibly();
        try {
            return action.invoke(argument);
        } finally {
            this.permits.release();
        }
    }
}
