/*
 * Four tabs, each holding a fixed label string.
 */
package app.policy;

public enum Tab {
    HOME("Home"),
    APPS("Apps"),
    INTERNET("Internet"),
    ACCOUNT("Account");

    public final String label;

    Tab(String label) {
        this.label = label;
    }
}
