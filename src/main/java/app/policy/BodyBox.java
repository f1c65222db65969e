/*
 * Plain holder pairing a Rect with its score; both are final, set once in the constructor, and
 * neither is checked or copied.
 */
package app.policy;

import android.graphics.Rect;

/** A rectangle in the frame together with a float score. */
public final class BodyBox {

    public final float confidence;

    public final Rect bounds;

    public BodyBox(Rect bounds, float confidence) {
        this.bounds = bounds;
        this.confidence = confidence;
    }
}
