/*
 * Subclass of SniffResult that adds no members, exposed as one shared INSTANCE.
 */
package app.policy;

public final class DefaultSchedule extends inspect.SniffResult {
    public static final DefaultSchedule INSTANCE = new DefaultSchedule();
}
