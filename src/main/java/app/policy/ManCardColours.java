/*
 * A stateless singleton reached through INSTANCE. It carries no data.
 */
package app.policy;

public final class ManCardColours {

    public static final ManCardColours INSTANCE = new ManCardColours();

}
