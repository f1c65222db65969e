/*
 * Singleton event signalling that every constraint is met for a work item.
 */
package app.constraint.state;

/**
 * Все ограничения выполнены.
 */
public final class ConstraintsMet {
    public static final ConstraintsMet INSTANCE = new ConstraintsMet();
}
