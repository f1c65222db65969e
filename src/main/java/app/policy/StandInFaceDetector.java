/*
 * Produces face boxes from a picture purely by colour. It runs RegionFinder.findRegions twice,
 * once with a RegionFinder colour callback and once with a ManCardColours one, and turns each region
 * found into a FaceRecord whose flag arguments differ by pass.
 */
package app.policy;

import android.graphics.Bitmap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class StandInFaceDetector implements FaceDetector {
    public static final StandInFaceDetector INSTANCE = new StandInFaceDetector();

    @Override
    public final String getName() {
        return "Stand-in (face test cards only)";
    }

    @Override
    public final ArrayList faces(Bitmap picture) {
        Intrinsics.checkNotNullParameter(picture, "picture");
        RegionFinder regionFinder = RegionFinder.INSTANCE;
        // Each region is an int array whose first four entries go straight into the FaceRecord
        // constructor.
        Iterable<int[]> womanCards = RegionFinder.findRegions(picture, new PixelClassifier(1, regionFinder, RegionFinder.class, "colour", "colour(I)I", 0, 0));
        ArrayList womanBoxes = new ArrayList(CollectionsKt.collectionSizeOrDefault(womanCards, 10));
        for (int[] region : womanCards) {
            // Boxes from this pass get 1.0 in the fifth argument, while those from the ManCardColours
            // pass below get 1.0 in the tenth instead.
            womanBoxes.add(new FaceRecord(region[0], region[1], region[2], region[3], 1.0f, null, 0.0f, 0.0f, 0.0f, 0.0f, true, 2016));
        }
        ManCardColours manCard = ManCardColours.INSTANCE;
        Iterable<int[]> manCards = RegionFinder.findRegions(picture, new PixelClassifier(1, manCard, ManCardColours.class, "colour", "colour(I)I", 0, 1));
        ArrayList manBoxes = new ArrayList(CollectionsKt.collectionSizeOrDefault(manCards, 10));
        for (int[] region : manCards) {
            manBoxes.add(new FaceRecord(region[0], region[1], region[2], region[3], 0.0f, null, 0.0f, 0.0f, 0.0f, 1.0f, true, 992));
        }
        return new ArrayList(CollectionsKt.plus(womanBoxes, manBoxes));
    }
}
