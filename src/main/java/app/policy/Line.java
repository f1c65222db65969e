/*
 * One line of a check list: whether the check passed and the text that describes it.
 */
package app.policy;

public final class Line {
    public final boolean ok;
    public final String text;

    public Line(boolean ok, String text) {
        this.ok = ok;
        this.text = text;
    }
}
