/*
 * Creates two distinct Sentinel objects once, when the class loads; they carry no fields of their
 * own.
 */
package app.policy;

import inspect.SniffResult;

/** Two stateless instances of the same marker type. */
public final class Sentinel extends SniffResult {
    public static final Sentinel INSTANCE = new Sentinel();
    public static final Sentinel OTHER_INSTANCE = new Sentinel();
}
