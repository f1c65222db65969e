/*
 * Sorts one packed RGB pixel into class 0, 1 or 2 for RegionFinder.groupBlocks; the alpha bits are
 * ignored. Mode 0 checks its colour ranges for RegionFinder, and every other mode checks a
 * different set for ManCardColours.
 */
package app.policy;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class PixelClassifier extends FunctionReferenceImpl implements Function1 {
    public final int mode;

    public PixelClassifier(int arity, Object receiver, Class owner, String name, String signature, int flags, int mode) {
        super(arity, receiver, owner, name, signature, flags);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                int rgb = ((Number) obj).intValue();
                ((RegionFinder) this.receiver).getClass();
                int red = (rgb >> 16) & 255;
                int green = (rgb >> 8) & 255;
                int blue = rgb & 255;
                // Class 1 means red over 220, green over 220 and blue under 40. Class 2 means red
                // under 40 with green and blue over 220. Every other pixel is 0.
                return (red <= 220 || green <= 220 || blue >= 40) ? (red >= 40 || green <= 220 || blue <= 220) ? 0 : 2 : 1;
            default:
                int pixel = ((Number) obj).intValue();
                ((ManCardColours) this.receiver).getClass();
                int pixelRed = (pixel >> 16) & 255;
                int pixelGreen = (pixel >> 8) & 255;
                int pixelBlue = pixel & 255;
                // Class 1 means red over 220, green under 40 and blue over 220. Class 2 means red
                // and green under 40 with blue from 100 to 160. Every other pixel is 0.
                return (pixelRed <= 220 || pixelGreen >= 40 || pixelBlue <= 220) ? (pixelRed >= 40 || pixelGreen >= 40 || pixelBlue < 100 || pixelBlue >= 161) ? 0 : 2 : 1;
        }
    }
}
