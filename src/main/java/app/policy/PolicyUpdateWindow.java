/*
 * Value record of an end time and three string lists named stores, apps and lifts, with equality
 * and hashing over all four.
 */
package app.policy;

import java.util.List;

public final class PolicyUpdateWindow {

    /**
     * apps, lifts and stores hold the List<String> the constructor received. They must be non-null
     * because equals and hashCode call them directly.
     */
    public final List<String> apps;

    public final List<String> lifts;

    public final List<String> stores;

    public final long until;

    public PolicyUpdateWindow(long until, List<String> stores, List<String> apps, List<String> lifts) {
        this.until = until;
        this.stores = stores;
        this.apps = apps;
        this.lifts = lifts;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PolicyUpdateWindow)) {
            return false;
        }
        PolicyUpdateWindow other = (PolicyUpdateWindow) o;
        return this.until == other.until && this.stores.equals(other.stores) && this.apps.equals(other.apps)
                && this.lifts.equals(other.lifts);
    }

    @Override
    public final int hashCode() {
        // Example: until 0 and three empty lists (hash 1 each) give 0, then (1 + 0) * 31 = 31,
        // then (1 + 31) * 31 = 992, and finally 1 + 992 = 993.
        int result = Long.hashCode(this.until) * 31;
        result = (this.stores.hashCode() + result) * 31;
        result = (this.apps.hashCode() + result) * 31;
        return this.lifts.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Window(until=" + this.until + ", stores=" + this.stores + ", apps=" + this.apps + ", lifts=" + this.lifts + ")";
    }
}
