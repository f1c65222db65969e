/*
 * Loads two ONNX models from app assets into ONNX Runtime sessions and wraps them in a
 * CandidateDetector. When anything fails, it logs that only faces will be handled and returns
 * null. Both sessions come from one shared environment and one SessionOptions, which is closed
 * once both sessions exist. It also offers a rectangle overlap measure.
 */
package app.policy;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;

public final class FacelessFinderLoader {
    public static CandidateDetector loadModels(Context context) {
        Object result;
        try {
            // The whole model file is read into a byte array before any session is built.
            InputStream stream = context.getAssets().open("dorrabex-person-192.onnx");
            byte[] detBytes;
            try {
                Intrinsics.checkNotNull(stream);
                detBytes = ByteStreamsKt.readBytes(stream);
            } catch (Throwable t) {
                // On a read failure, the stream and the throwable go to CloseableKt.closeFinally
                // before the rethrow. The outer catch then records the failure.
                CloseableKt.closeFinally(stream, t);
                throw t;
            }
            // Closed on the success path only after all bytes are read.
            stream.close();

            OrtEnvironment env = OrtEnvironment.getEnvironment();
            OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            // Two intra-op threads, with spin-waiting off in both thread pools, keep idle sessions
            // from busy-looping on the CPU.
            opts.setIntraOpNumThreads(2);
            opts.addConfigEntry("session.intra_op.allow_spinning", "0");
            opts.addConfigEntry("session.inter_op.allow_spinning", "0");

            InputStream cropStream = context.getAssets().open("dorrabex-figure-64x128.onnx");
            byte[] cropBytes;
            try {
                Intrinsics.checkNotNull(cropStream);
                cropBytes = ByteStreamsKt.readBytes(cropStream);
            } catch (Throwable t) {
                CloseableKt.closeFinally(cropStream, t);
                throw t;
            }
            cropStream.close();

            Intrinsics.checkNotNull(env);
            OrtSession detSess;
            OrtSession cropSess;
            try {
                detSess = env.createSession(detBytes, opts);
                Intrinsics.checkNotNullExpressionValue(detSess, "createSession(...)");
                try {
                    cropSess = env.createSession(cropBytes, opts);
                } catch (Throwable t) {
                    // Without the second session the first one is of no use, so it is closed.
                    detSess.close();
                    throw t;
                }
            } finally {
                // The options are closed only after both createSession calls have used them, or
                // one has failed.
                opts.close();
            }
            Intrinsics.checkNotNullExpressionValue(cropSess, "also(...)");

            result = new CandidateDetector(env, detSess, cropSess);
        } catch (Throwable t) {
            // Any Throwable, including Errors, becomes a failure value instead of propagating to
            // the caller.
            result = ResultKt.createFailure(t);
        }

        // A failure's Throwable is logged as a warning.
        Throwable err = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
        if (err != null) {
            Log.w("DorraBex", "Faceless-woman finder: could not load; faces only", err);
        }
        // A Result.Failure result maps to null, and any other result is the CandidateDetector.
        return (CandidateDetector) (result instanceof Result.Failure ? null : result);
    }

    // Intersection area divided by the smaller rectangle's area (at least 1).
    public static float overlapRatio(Rect a, Rect b) {
        int iw = Math.min(a.right, b.right) - Math.max(a.left, b.left);
        int ih = Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
        // Rectangles that only touch edges, or do not meet at all, give 0.
        if (iw <= 0 || ih <= 0) {
            return 0.0f;
        }
        int areaA = a.width() * a.height();
        int areaB = b.width() * b.height();
        int minArea = Math.min(areaA, areaB);
        // The clamp keeps the division defined when the smaller area is zero or negative.
        if (minArea < 1) minArea = 1;
        // Example: a=(0,0,10,10) and b=(5,5,20,20) give iw=5 and ih=5, with areas 100 and 225, so
        // 25/100 = 0.25. A rectangle fully inside another always gives 1.
        return (iw * ih) / (float) minArea;
    }
}
