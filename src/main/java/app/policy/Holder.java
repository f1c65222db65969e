/*
 * Declares an empty final class that holds no state and has no behaviour.
 */
package app.policy;

public final class Holder {}
