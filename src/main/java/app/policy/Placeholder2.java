/*
 * Empty final class with no fields, constructors or methods beyond the default.
 */
package app.policy;

public final class Placeholder2 {
}
