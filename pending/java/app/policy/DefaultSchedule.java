/*
 * Subclass of K.f_2 that adds no members, exposed as one shared INSTANCE.
 */
package app.policy;

public final class DefaultSchedule extends K.f_2 {
    public static final DefaultSchedule INSTANCE = new DefaultSchedule();
}
