/*
 * Builds the region detector from two asset models, one required and one optional. create reads
 * each asset fully and closes its stream, then passes both byte arrays to PatternRegions and warms
 * it up before returning it.
 */
package com.dorrabex.screenfilter;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class ScreenRegionEngine {
    public static final ScreenRegionEngine INSTANCE = new ScreenRegionEngine();

    private ScreenRegionEngine() {
    }

    /**
     * Failure to open or read the required asset throws IOException out of create, and the
     * optional asset is then never tried.
     */
    public final ScreenRegions create(Context context) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        InputStream stream = context.getAssets().open("blaze-face-full-range.onnx");
        byte[] bytes;
        try {
            bytes = ByteStreamsKt.readBytes(stream);
        } catch (Throwable e) {
            CloseableKt.closeFinally(stream, e);
            throw e;
        }
        CloseableKt.closeFinally(stream, null);
        // Stays null when the optional asset cannot be opened or read, and PatternRegions then
        // receives null as its second argument.
        byte[] female = null;
        // The inner handler rethrows after closing the stream, so this outer catch covers both
        // open and read failures. Exceptions other than IOException still propagate.
        try {
            InputStream femaleStream = context.getAssets().open("dorrabex-female-96.onnx");
            byte[] femaleBytes;
            try {
                femaleBytes = ByteStreamsKt.readBytes(femaleStream);
            } catch (Throwable e) {
                CloseableKt.closeFinally(femaleStream, e);
                throw e;
            }
            CloseableKt.closeFinally(femaleStream, null);
            female = femaleBytes;
        } catch (IOException unused) {
            // This model is optional.
        }
        PatternRegions patternRegions = new PatternRegions(bytes, female);
        patternRegions.warmUp();
        return patternRegions;
    }
}
