/*
 * Builds the screen classifier from a model stored in the app's assets. create reads the whole
 * asset into memory and closes the stream whether reading succeeds or fails. It then constructs a
 * MarqoClassifier from the bytes and warms it up before returning it.
 */
package com.dorrabex.screenfilter;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class ScreenFilterEngine {
    public static final boolean USE_INT8_MODEL = false;
    public static final ScreenFilterEngine INSTANCE = new ScreenFilterEngine();

    private ScreenFilterEngine() {
    }

    /**
     * An IOException from opening or reading the asset reaches the caller. Each call loads a new
     * classifier, which the caller owns and should close.
     */
    public final ScreenClassifier create(Context context) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        InputStream stream = context.getAssets().open(getModelAsset());
        byte[] bytes;
        try {
            bytes = ByteStreamsKt.readBytes(stream);
        } catch (Throwable e) {
            CloseableKt.closeFinally(stream, e);
            throw e;
        }
        CloseableKt.closeFinally(stream, null);
        MarqoClassifier marqoClassifier = new MarqoClassifier(bytes);
        marqoClassifier.warmUp();
        return marqoClassifier;
    }

    public final String getModelAsset() {
        return "marqo-nsfw-384.onnx";
    }
}
