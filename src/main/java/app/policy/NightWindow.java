/*
 * Value holder for a night window made of start and end strings plus a list of allowed apps, with
 * equality and printing over all three fields.
 */
package app.policy;

import java.util.List;

public final class NightWindow {

    public final String start;

    public final String end;

    /**
     * Typed as Object but filled from the constructor's List; equals defers to that list's equals.
     */
    public final Object allowed;

    public NightWindow(String start, String end, List allowed) {
        this.start = start;
        this.end = end;
        this.allowed = allowed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof NightWindow) {
                NightWindow nightWindow = (NightWindow) obj;
                // start and end are compared with String.equals, so a null in either field of this
                // instance would throw here.
                if (this.start.equals(nightWindow.start) && this.end.equals(nightWindow.end) && this.allowed.equals(nightWindow.allowed)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.allowed.hashCode() + (this.start.hashCode() * 31 + this.end.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "Night(start=" + this.start + ", end=" + this.end + ", allowed=" + this.allowed + ")";
    }
}
