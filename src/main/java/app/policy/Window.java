/*
 * Immutable time window made of start and end strings, a time-zone name and a list of allowed
 * entries. All four fields take part in equality, hashing and the text form.
 */
package app.policy;

import java.util.List;

public final class Window {

    public final String start;

    public final String end;

    public final String timeZone;

    public final List<String> allowed;

    public Window(String start, String end, String timeZone, List allowed) {
        this.start = start;
        this.end = end;
        this.timeZone = timeZone;
        this.allowed = allowed;
    }


    public final boolean equals(Object o) {
        if (this != o) {
            // Each comparison calls equals on this window's own field, so every field must be
            // non-null or the check throws NullPointerException.
            return o instanceof Window && this.start.equals(((Window) o).start) && this.end.equals(((Window) o).end) && this.timeZone.equals(((Window) o).timeZone) && this.allowed.equals(((Window) o).allowed);
        }
        return true;
    }

    public final int hashCode() {
        // Folds the fields in the order start, end, timeZone with a factor of 31 at each step,
        // then adds the allowed list's hash last.
        return this.allowed.hashCode() + (((this.start.hashCode() * 31 + this.end.hashCode()) * 31) + this.timeZone.hashCode()) * 31;
    }

    public final String toString() {
        return "Window(start=" + this.start + ", end=" + this.end + ", timeZone=" + this.timeZone + ", allowed=" + this.allowed + ")";
    }
}
