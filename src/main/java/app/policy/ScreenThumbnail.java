/*
 * Immutable small picture of the screen, 96 pixels wide, holding its pixels, its row count and the
 * screen rectangle it shows, exactly as passed in.
 */
package app.policy;

import android.graphics.Rect;

public final class ScreenThumbnail {
    public final int[] pixels;
    public final int rows;
    public final Rect bounds;

    public ScreenThumbnail(int[] pixels, int rows, Rect bounds) {
        this.pixels = pixels;
        this.rows = rows;
        this.bounds = bounds;
    }
}
