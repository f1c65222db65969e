/*
 * Contract for a closeable classifier that scores a Bitmap for explicit content and names its
 * model. MAX_MILLIS has the value 300 on both the interface and its Companion.
 */
package com.dorrabex.screenfilter;

import android.graphics.Bitmap;

public interface ScreenClassifier extends AutoCloseable {
    public static final long MAX_MILLIS = 300;
    public static final Companion COMPANION = Companion.INSTANCE;

    float explicitScore(Bitmap bitmap);

    String getModelName();

    public static final class Companion {
        public static final long MAX_MILLIS = 300;
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }
}
