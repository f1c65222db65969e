/*
 * Contract for scoring a bitmap's explicit content, plus a display name.
 */
package app.policy;

import android.graphics.Bitmap;

public interface ImageScorer {
    float explicitScore(Bitmap bitmap);

    String getName();
}
