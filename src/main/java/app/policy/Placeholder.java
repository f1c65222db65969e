/*
 * A stateless singleton reached through INSTANCE. It carries no data.
 */
package app.policy;

public final class Placeholder {

    public static final Placeholder INSTANCE = new Placeholder();

}
