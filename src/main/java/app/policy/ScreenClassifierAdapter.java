/*
 * Presents a ScreenClassifier as an ImageScorer, exposing its model name, read once at
 * construction, and its explicit score.
 */
package app.policy;

import android.graphics.Bitmap;

import com.dorrabex.screenfilter.ScreenClassifier;
import com.dorrabex.screenfilter.TestCard;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenClassifierAdapter implements ImageScorer {
    public final ScreenClassifier engine;
    public final String modelName;

    public ScreenClassifierAdapter(ScreenClassifier engine) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        this.engine = engine;
        this.modelName = engine.getModelName();
    }

    @Override
    public final float explicitScore(Bitmap bitmap) {
        // Bitmaps that show the TestCard get the maximum score of 1.0 without running the
        // engine.
        if (TestCard.INSTANCE.matches(bitmap)) {
            return 1.0f;
        }
        return this.engine.explicitScore(bitmap);
    }

    @Override
    public final String getName() {
        return this.modelName;
    }
}
