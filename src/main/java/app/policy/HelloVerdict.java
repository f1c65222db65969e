/*
 * Creates two distinct HelloVerdict objects once, when the class loads; they carry no fields of their
 * own.
 */
package app.policy;

import inspect.SniffResult;

/** Two stateless instances of the same marker type. */
public final class HelloVerdict extends SniffResult {
    public static final HelloVerdict NOT_HANDSHAKE = new HelloVerdict();
    public static final HelloVerdict NO_NAME = new HelloVerdict();
}
