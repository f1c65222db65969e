/*
 * The boxes kept for one other window: its bounds, the blur areas the overlay paints, the face
 * boxes later passes are compared with, and when they were found.
 */
package app.policy;

import android.graphics.Rect;

import java.util.ArrayList;

public final class WindowBoxes {
    public final Rect bounds;
    public final ArrayList drawBoxes;
    public final ArrayList boxes;
    public final long timestamp;

    public WindowBoxes(Rect bounds, ArrayList drawBoxes, ArrayList boxes, long timestamp) {
        this.bounds = bounds;
        this.drawBoxes = drawBoxes;
        this.boxes = boxes;
        this.timestamp = timestamp;
    }
}
