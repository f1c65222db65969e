/*
 * Value holder for an update window: whether one is available, its length in minutes, an until
 * timestamp and the list of apps. It compares, hashes and prints by all four fields.
 */
package app.policy;

import java.util.List;

public final class UpdateWindow {

    public final boolean available;

    public final int minutes;

    public final long until;

    /**
     * Typed as Object but filled from the List the constructor receives, so equality and hashing
     * defer to that list's own implementations.
     */
    public final Object apps;

    public UpdateWindow(boolean available, int minutes, long until, List apps) {
        this.available = available;
        this.minutes = minutes;
        this.until = until;
        this.apps = apps;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof UpdateWindow) {
                UpdateWindow updateWindow = (UpdateWindow) obj;
                if (this.available == updateWindow.available && this.minutes == updateWindow.minutes && this.until == updateWindow.until && this.apps.equals(updateWindow.apps)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with multiplier 31 in the order available, minutes, until, apps, which
        // matches the fields equals compares, so equal windows hash equally.
        return this.apps.hashCode() + ((Long.hashCode(this.until) + ((Integer.hashCode(this.minutes) + (Boolean.hashCode(this.available) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Updates(available=" + this.available + ", minutes=" + this.minutes + ", until=" + this.until + ", apps=" + this.apps + ")";
    }
}
