/*
 * Empty final class with no fields or methods.
 */
package app.policy;

public final class PolicyPlaceholder {
}
