/*
 * Subclass of SniffResult that adds no members, exposed as one shared INSTANCE.
 * The ClientHello is not complete yet: keep buffering and look again.
 */
package app.policy;

public final class IncompleteHello extends inspect.SniffResult {
    public static final IncompleteHello INSTANCE = new IncompleteHello();
}
