/*
 * Immutable result of a face match, holding landmark coordinates, an integer score and a bounding
 * rectangle exactly as passed in.
 */
package app.policy;

import android.graphics.Rect;

public final class FaceMatch {
    public final int[] landmarks;
    public final int score;
    public final Rect bounds;

    public FaceMatch(int[] landmarks, int score, Rect bounds) {
        this.landmarks = landmarks;
        this.score = score;
        this.bounds = bounds;
    }
}
