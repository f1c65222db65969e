/*
 * Reads the bundled ONNX body model from the app assets into memory and builds an ONNX Runtime
 * session from those bytes. It then wraps the environment and session in a RegionDetector. The
 * asset read, option setup and session creation all sit in one catch-all try, so they share one
 * failure path into ResultKt.createFailure and the warning log.
 */
package app.policy;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class BodyFinderLoader {

    /**
     * Loads the bundled body detection model. Returns null when it can't be
     * loaded, in which case only faces are found.
     */
    public static RegionDetector load(Context context) {
        Object result;
        try {
            // The stream is read fully into modelBytes and closed before the session is built, so
            // the model is created from memory rather than from the asset.
            InputStream stream = context.getAssets().open("dorrabex-body-72x128.onnx");
            byte[] modelBytes;
            try {
                Intrinsics.checkNotNull(stream);
                modelBytes = ByteStreamsKt.readBytes(stream);
            } catch (Throwable th) {
                // close the stream, keeping the original failure
                CloseableKt.closeFinally(stream, th);
                throw th;
            }
            stream.close();
            OrtEnvironment environment = OrtEnvironment.getEnvironment();
            OrtSession.SessionOptions options = new OrtSession.SessionOptions();
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            // Two intra-op threads, with spinning turned off for both thread pools, keep idle ONNX
            // Runtime workers from busy-waiting between runs.
            options.setIntraOpNumThreads(2);
            options.addConfigEntry("session.intra_op.allow_spinning", "0");
            options.addConfigEntry("session.inter_op.allow_spinning", "0");
            Intrinsics.checkNotNull(environment);
            OrtSession session;
            try {
                session = environment.createSession(modelBytes, options);
            } finally {
                // The options are needed only to create the session and are closed right after,
                // whether or not that succeeds.
                options.close();
            }
            Intrinsics.checkNotNullExpressionValue(session, "also(...)");
            result = new RegionDetector(environment, session);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Throwable error = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
        if (error != null) {
            Log.w("DorraBex", "Body finder: could not load; faces only", error);
        }
        // The value is null when result holds a Result.Failure and the detector otherwise, so
        // callers must handle null.
        return (RegionDetector) (result instanceof Result.Failure ? null : result);
    }
}
