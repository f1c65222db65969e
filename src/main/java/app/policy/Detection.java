/*
 * Pairs a bounding Rect with a float score. The field cannot be reassigned, but the Rect it points
 * to can still be changed.
 */
package app.policy;

import android.graphics.Rect;

public final class Detection {
    public final Rect bounds;
    public final float score;

    public Detection(Rect bounds, float score) {
        this.bounds = bounds;
        this.score = score;
    }
}
