/*
 * Holds the state of one face followed across frames. Only the raw and smoothed boxes are fixed
 * when it is built; the other fields are changed later, and a new instance starts with ready set
 * to true.
 */
package app.policy;

import android.graphics.RectF;

public final class TrackedFace {
    public final RectF rawBox;
    public RectF bounds;
    public boolean ready;
    public RectF target;
    public final RectF smoothBox;
    public int misses;
    public boolean blurred;
    public long lastSeen;
    public ScreenThumbnail thumbnail;

    public TrackedFace(RectF rawBox, RectF smoothBox) {
        this.rawBox = rawBox;
        this.smoothBox = smoothBox;
        this.ready = true;
    }
}
