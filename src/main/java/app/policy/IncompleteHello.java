/*
 * The ClientHello is not complete yet: keep buffering and look again.
 */
package app.policy;

import inspect.SniffResult;

public final class IncompleteHello extends SniffResult {
    public static final IncompleteHello INSTANCE = new IncompleteHello();
}
