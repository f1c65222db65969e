/*
 * Scores a bitmap 1.0 when it shows the TestCard and 0.0 for every other image.
 */
package app.policy;

import android.graphics.Bitmap;

import com.dorrabex.screenfilter.TestCard;

public final class StandInTestCardScorer implements ImageScorer {
    public static final StandInTestCardScorer INSTANCE = new StandInTestCardScorer();

    @Override
    public final String getName() {
        return "Stand-in (test card only)";
    }

    @Override
    public final float explicitScore(Bitmap bitmap) {
        return TestCard.INSTANCE.matches(bitmap) ? 1.0f : 0.0f;
    }
}
