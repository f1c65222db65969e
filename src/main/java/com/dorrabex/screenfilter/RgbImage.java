/*
 * Holds an image as packed colour ints in row-major order, with pixel x, y at index y * width + x,
 * plus helpers that fill square pixel buffers. The constructor keeps the caller's array as given
 * and rejects non-positive sizes or a length other than width times height; getPixels returns that
 * same array. The companion's readInto fills a buffer from an Android Bitmap, and scaleInto
 * resizes an existing RgbImage bilinearly.
 */
package com.dorrabex.screenfilter;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

import kotlin.ranges.RangesKt;

public final class RgbImage {
    public static final Companion Companion = new Companion(null);
    private final int height;
    private final int[] pixels;
    private final int width;

    public RgbImage(int width, int height, int[] pixels) {
        Intrinsics.checkNotNullParameter(pixels, "pixels");
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        if (width <= 0 || height <= 0 || pixels.length != width * height) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public final int getHeight() {
        return this.height;
    }

    public final int[] getPixels() {
        return this.pixels;
    }

    public final int getWidth() {
        return this.width;
    }

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * Blends two colours channel by channel and sets the top byte to all ones, so the result
         * is opaque whatever alpha the inputs carry.
         */
        private static final int mix(int from, int to, float fraction) {
            return (-16777216) | (mixChannel(from, to, fraction, 16) << 16) | (mixChannel(from, to, fraction, 8) << 8) | mixChannel(from, to, fraction, 0);
        }

        /**
         * Fills dest with the bitmap as a size-by-size ARGB_8888 image. A bitmap in any other
         * config is copied to ARGB_8888 first, and a null copy becomes an exception. A size
         * mismatch is rescaled with filtering.
         */
        public static final void readInto(Bitmap bitmap, int[] dest, int size) {
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            Intrinsics.checkNotNullParameter(dest, "dest");
            if (dest.length != size * size) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (bitmap.isRecycled()) {
                throw new IllegalArgumentException("The picture is no longer available.");
            }
            Bitmap scaled = null;
            Bitmap converted = null;
            try {
                Bitmap.Config config = bitmap.getConfig();
                Bitmap.Config argb = Bitmap.Config.ARGB_8888;
                Bitmap source;
                if (config != argb) {
                    source = bitmap.copy(argb, false);
                    if (source == null) {
                        throw new IllegalArgumentException("The picture could not be read.");
                    }
                    converted = source;
                } else {
                    source = bitmap;
                    converted = null;
                }
                if (source.getWidth() != size || source.getHeight() != size) {
                    scaled = Bitmap.createScaledBitmap(source, size, size, true);
                    source = scaled;
                }
                // The row stride is size, so pixels land in dest row-major with no padding.
                source.getPixels(dest, 0, size, 0, 0, size, size);
            } finally {
                // Only recycle the intermediate copies, never the caller's bitmap.
                if (scaled != null && scaled != bitmap && scaled != converted) {
                    scaled.recycle();
                }
                if (converted != null && converted != bitmap) {
                    converted.recycle();
                }
            }
        }

        /**
         * Does a bilinear resize into a size-by-size buffer, or a plain copy when src already has
         * that size. Each output pixel samples the source at its centre, (x + 0.5) * scale - 0.5,
         * blending the two nearest columns and then the two nearest rows. With a scale above 2,
         * some source pixels never contribute.
         */
        public static final void scaleInto(RgbImage src, int[] dest, int size) {
            Intrinsics.checkNotNullParameter(src, "src");
            Intrinsics.checkNotNullParameter(dest, "dest");
            if (dest.length != size * size) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (src.getWidth() == size && src.getHeight() == size) {
                System.arraycopy(src.getPixels(), 0, dest, 0, dest.length);
                return;
            }
            float xScale = src.getWidth() / (float) size;
            float yScale = src.getHeight() / (float) size;
            for (int y = 0; y < size; y++) {
                // Example: height 100 to size 50 gives scale 2. Row y 0 maps to 0.5 and blends
                // rows 0 and 1 equally; y 49 maps to 98.5 and blends rows 98 and 99. When
                // upscaling, negative positions are clamped to row 0.
                float sourceY = (y + 0.5f) * yScale - 0.5f;
                if (sourceY < 0.0f) {
                    sourceY = 0.0f;
                }
                int top = RangesKt.coerceIn((int) sourceY, 0, src.getHeight() - 1);
                // On the last source row, bottom is clamped to equal top, so the blend there uses
                // a single row.
                int bottom = top + 1;
                int lastRow = src.getHeight() - 1;
                if (bottom > lastRow) {
                    bottom = lastRow;
                }
                float yFraction = RangesKt.coerceIn(sourceY - top, 0.0f, 1.0f);
                int topRow = src.getWidth() * top;
                int bottomRow = src.getWidth() * bottom;
                int destRow = y * size;
                for (int x = 0; x < size; x++) {
                    float sourceX = (x + 0.5f) * xScale - 0.5f;
                    if (sourceX < 0.0f) {
                        sourceX = 0.0f;
                    }
                    int left = RangesKt.coerceIn((int) sourceX, 0, src.getWidth() - 1);
                    int right = left + 1;
                    int lastColumn = src.getWidth() - 1;
                    if (right > lastColumn) {
                        right = lastColumn;
                    }
                    float xFraction = RangesKt.coerceIn(sourceX - left, 0.0f, 1.0f);
                    dest[destRow + x] = mix(mix(src.getPixels()[topRow + left], src.getPixels()[topRow + right], xFraction), mix(src.getPixels()[left + bottomRow], src.getPixels()[right + bottomRow], xFraction), yFraction);
                }
            }
        }

        /**
         * Interpolates one 8-bit channel at the given bit shift, truncates, and clamps to 0..255.
         * Example: from 100 to 200 at fraction 0.25 gives 125.
         */
        private static final int mixChannel(int from, int to, float fraction, int shift) {
            int base = (from >> shift) & 255;
            return RangesKt.coerceIn((int) ((((to >> shift) & 255) - base) * fraction + base), 0, 255);
        }
    }
}
