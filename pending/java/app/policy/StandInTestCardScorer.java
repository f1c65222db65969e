/*
 * Scores a bitmap 1.0 when WorkNotices.isTestCard accepts it and 0.0 for every other image.
 */
package app.policy;

import android.graphics.Bitmap;

import app.work.impl.WorkNotices;

public final class StandInTestCardScorer implements Scorer {
    public static final StandInTestCardScorer INSTANCE = new StandInTestCardScorer();

    @Override
    public final String getName() {
        return "Stand-in (test card only)";
    }

    @Override
    public final float explicitScore(Bitmap bitmap) {
        return WorkNotices.isTestCard(bitmap) ? 1.0f : 0.0f;
    }
}
