/*
 * Detects a fixed colour sequence across any sampled row of an image. matches derives a minimum
 * run length and a row step from the image size. rowHasSignature maps each pixel to its nearest
 * palette entry, collapses the row into runs, and searches the kept run colours for the signature
 * as a contiguous sequence. There is no mutable state, so INSTANCE can be shared.
 */
package com.dorrabex.screenfilter;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class TestCard {
    public static final TestCard INSTANCE = new TestCard();
    /**
     * Palette entries are red, green, blue triples, and signature lists palette indices in the
     * order they must appear.
     */
    private static final int[][] palette = {new int[]{0, 0, 0}, new int[]{255, 255, 255}, new int[]{255, 0, 255}, new int[]{0, 255, 255}, new int[]{255, 255, 0}};
    private static final int[] signature = {0, 2, 1, 3, 0, 4, 2, 1, 3, 4, 0, 2, 4, 3, 1, 0};

    private TestCard() {
    }

    /**
     * Returns the index of the palette entry with the smallest sum of absolute channel differences
     * if that sum is under 80, otherwise -1. The strict comparison keeps the earlier entry on a
     * tie.
     */
    private final int nearest(int pixel) {
        int red = (pixel >> 16) & 255;
        int green = (pixel >> 8) & 255;
        int blue = pixel & 255;
        int best = -1;
        int bestDistance = 80;
        int length = palette.length;
        for (int index = 0; index < length; index++) {
            int[] entry = palette[index];
            int distance = Math.abs(red - entry[0]) + Math.abs(green - entry[1]) + Math.abs(blue - entry[2]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = index;
            }
        }
        return best;
    }

    /**
     * Runs shorter than minRun, and runs of colour -1, are dropped instead of merged, so two
     * same-colour runs split by a short noisy stretch both appear in colours. current starts at
     * -2, which no pixel maps to, so the first pixel always opens a run.
     */
    private final boolean rowHasSignature(RgbImage image, int row, int minRun) {
        ArrayList<Integer> colours = new ArrayList<>(32);
        int current = -2;
        int runLength = 0;
        int rowStart = image.getWidth() * row;
        for (int x = 0; x < image.getWidth(); x++) {
            int colour = nearest(image.getPixels()[rowStart + x]);
            if (colour == current) {
                runLength++;
            } else {
                if (current >= 0 && runLength >= minRun) {
                    colours.add(Integer.valueOf(current));
                }
                current = colour;
                runLength = 1;
            }
        }
        // Flushes the run that is still open at the end of the row.
        if (current >= 0 && runLength >= minRun) {
            colours.add(Integer.valueOf(current));
        }
        // Tries each start from 0 to last and compares the signature element by element; a full
        // match returns true at once.
        if (colours.size() >= signature.length) {
            int last = colours.size() - signature.length;
            int start = 0;
            while (true) {
                int index = 0;
                while (true) {
                    if (index >= signature.length) {
                        return true;
                    } else if (colours.get(start + index).intValue() == signature[index]) {
                        index++;
                    } else if (start == last) {
                        return false;
                    } else {
                        start++;
                        break;
                    }
                }
            }
        }
        return false;
    }

    public final boolean matches(RgbImage image) {
        Intrinsics.checkNotNullParameter(image, "image");
        // Example: width 1080 gives minRun 13, and height 2400 gives step 12, so about 200 rows
        // are tested. Small images fall back to runs of 4 and test every row.
        int minRun = Math.max(4, image.getWidth() / 80);
        int step = Math.max(1, image.getHeight() / 200);
        for (int row = 0; row < image.getHeight(); row += step) {
            if (rowHasSignature(image, row, minRun)) {
                return true;
            }
        }
        return false;
    }

    public final boolean matches(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        if (bitmap.isRecycled()) {
            return false;
        }
        Bitmap source = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (source == null) {
            return false;
        }
        try {
            int[] pixels = new int[source.getWidth() * source.getHeight()];
            source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
            return matches(new RgbImage(source.getWidth(), source.getHeight(), pixels));
        } finally {
            if (source != bitmap) {
                source.recycle();
            }
        }
    }
}
