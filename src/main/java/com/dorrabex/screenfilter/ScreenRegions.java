/*
 * Contract for a closeable detector that returns face boxes and general regions for a Bitmap, plus
 * its model names. FACE_MILLIS has the value 150 on both the interface and its Companion.
 */
package com.dorrabex.screenfilter;

import android.graphics.Bitmap;

import java.util.List;

public interface ScreenRegions extends AutoCloseable {
    public static final long FACE_MILLIS = 150;
    public static final Companion COMPANION = Companion.INSTANCE;

    List<FaceBox> faces(Bitmap bitmap);

    String getModelNames();

    List<Region> regions(Bitmap bitmap);

    public static final class Companion {
        public static final long FACE_MILLIS = 150;
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }
}
