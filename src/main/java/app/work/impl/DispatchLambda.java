/*
 * Applies one of several unrelated one-argument actions, chosen by the integer kind fixed at
 * construction, to the argument and the stored target: cancelling futures, rendering
 * collection elements, cancelling a pending change through the management API, translating strings
 * through a map, running an ONNX detector over a bitmap, resolving an app label, writing VPN
 * packets, handing a scanned barcode to StatusActivity, or resuming a continuation. Kind and
 * target must agree, because each case casts the target to its own type and a mismatch fails with
 * ClassCastException. Any throwable raised inside invoke leaves it unchanged through sneakyThrow.
 */
package app.work.impl;

import kotlin.ResultKt;
import app.policy.CandidateDetector;
import app.policy.Change;
import app.policy.Detection;
import app.policy.ManagementApi;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.dorrabex.dpc.NightVpnService;
import com.dorrabex.dpc.StatusActivity;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DispatchLambda extends Lambda implements Function1 {
    /**
     * Cases 0 and 2 to 8 each have their own branch, and any other value falls to the default branch,
     * which resumes a Continuation.
     */
    public final int kind;
    /**
     * Its runtime type must match what the case for kind casts it to.
     */
    public final Object target;

    public DispatchLambda(int kind, Object target) {
        super(1);
        this.kind = kind;
        this.target = target;
    }

    // Packet writer for the VPN output stream.
    public DispatchLambda(FileOutputStream stream, NightVpnService service) {
        // Only the stream is kept; the service argument is not stored, and kind is fixed to 7 so
        // invoke takes the packet-writing branch.
        super(1);
        this.kind = 7;
        this.target = stream;
    }

    @Override
    public final Object invoke(Object argument) {
        // Checked exceptions from any branch are not wrapped: the catch below rethrows them as
        // they are.
        try {
            Unit unit = Unit.INSTANCE;
            switch (this.kind) {
                case 0:
                    ((ListenableFuture) this.target).cancel(false);
                    return unit;
                case 2:
                    // The identity check lets a collection that contains itself print "(this
                    // Collection)" instead of recursing into its own string form.
                    return argument == ((AbstractCollection) this.target) ? "(this Collection)" : String.valueOf(argument);
                case 3:
                    ManagementApi managementApi = (ManagementApi) argument;
                    Intrinsics.checkNotNullParameter(managementApi, "api");
                    Change change = (Change) this.target;
                    // An empty JSON body is posted to the change's cancel path; any "adult" object
                    // in the reply is stored before the whole reply is applied as policy, and the
                    // apply result is returned.
                    JSONObject reply = managementApi.postJson("/rest/adult/changes/" + change.id + "/cancel", new JSONObject(), true);
                    JSONObject adult = reply.optJSONObject("adult");
                    if (adult != null) {
                        managementApi.storeAdultState(adult);
                    }
                    return managementApi.applyPolicy(reply);
                case 4:
                    String text = (String) argument;
                    Intrinsics.checkNotNullParameter(text, "it");
                    // Keys missing from the map come back unchanged: with {"a"→"b"}, "a" yields
                    // "b" and "c" yields "c".
                    String translated = (String) ((Map) this.target).get(text);
                    return translated == null ? text : translated;
                case 5:
                    Bitmap bitmap = (Bitmap) argument;
                    Intrinsics.checkNotNullParameter(bitmap, "it");
                    final CandidateDetector candidateDetector = (CandidateDetector) this.target;
                    // Locking the detector serialises use of its shared inputBuffer, which
                    // fillInputBuffer overwrites for each window before the tensor wraps it.
                    synchronized (candidateDetector) {
                        // Recycled bitmaps and bitmaps under 64 px on either side return an empty
                        // list and never reach the model.
                        if (!bitmap.isRecycled() && bitmap.getWidth() >= 64 && bitmap.getHeight() >= 64) {
                            final int width = bitmap.getWidth();
                            final int height = bitmap.getHeight();
                            // Each window is a square whose side is the shorter edge, so a 640×480
                            // bitmap is scanned in 480-px squares at the offsets from
                            // buildOffsets.
                            final int side = Math.min(width, height);
                            final ArrayList candidates = new ArrayList();
                            Iterator it = CandidateDetector.buildOffsets(width, height, side).iterator();
                            while (it.hasNext()) {
                                final Pair offset = (Pair) it.next();
                                final int offsetX = ((Number) offset.getFirst()).intValue();
                                final int offsetY = ((Number) offset.getSecond()).intValue();
                                candidateDetector.fillInputBuffer(bitmap, offsetX, offsetY, side);
                                OnnxTensor tensor = OnnxTensor.createTensor(candidateDetector.environment, FloatBuffer.wrap(candidateDetector.inputBuffer), candidateDetector.inputShape);
                                float[][][] objectness;
                                float[][][] sizes;
                                float[][][] centreOffsets;
                                try {
                                    // The single input is named "input", and three outputs are
                                    // read by position; only the first batch entry of each is
                                    // kept.
                                    OrtSession.Result result = candidateDetector.boxSession.run(MapsKt.mapOf(new Pair("input", tensor)));
                                    try {
                                        Object objectnessValue = result.get(0).getValue();
                                        Intrinsics.checkNotNullExpressionValue(objectnessValue, "getValue(...)");
                                        objectness = ((float[][][][]) objectnessValue)[0];
                                        Object sizesValue = result.get(1).getValue();
                                        Intrinsics.checkNotNullExpressionValue(sizesValue, "getValue(...)");
                                        sizes = ((float[][][][]) sizesValue)[0];
                                        Object centreOffsetsValue = result.get(2).getValue();
                                        Intrinsics.checkNotNullExpressionValue(centreOffsetsValue, "getValue(...)");
                                        centreOffsets = ((float[][][][]) centreOffsetsValue)[0];
                                    } catch (Throwable runError) {
                                        // On a read error the result is closed and the error
                                        // rethrown; the outer catch then closes the tensor as
                                        // well.
                                        AutoCloseableKt.closeFinally(result, runError);
                                        throw runError;
                                    }
                                    result.close();
                                } catch (Throwable tensorError) {
                                    AutoCloseableKt.closeFinally(tensor, tensorError);
                                    throw tensorError;
                                }
                                // On success the tensor is closed before the outputs are used; the
                                // arrays read out of the result are used after both are closed.
                                AutoCloseableKt.closeFinally(tensor, null);
                                // The window side over 192 gives the scale, for example 480 / 192
                                // = 2.5. Candidates from every window collect in one shared list.
                                candidateDetector.collectCandidates(objectness, sizes, centreOffsets, offsetX, offsetY, side / 192.0f, width, height, candidates);
                            }
                            // Overlaps are suppressed across all windows together, before any crop
                            // is rescored.
                            ArrayList suppressed = CandidateDetector.suppressOverlaps(candidates);
                            ArrayList confirmed = new ArrayList();
                            Iterator suppressedIterator = suppressed.iterator();
                            while (suppressedIterator.hasNext()) {
                                Detection detection = (Detection) suppressedIterator.next();
                                Detection rescored = null;
                                // A box is kept only if its height is at least 64 and its crop
                                // scores at least 0.8; the kept Detection carries the crop score
                                // in place of the earlier score.
                                if (detection.bounds.height() >= 64) {
                                    final float cropScore = candidateDetector.scoreCrop(bitmap, detection.bounds);
                                    if (cropScore >= 0.8f) {
                                        rescored = new Detection(detection.bounds, cropScore);
                                    }
                                }
                                if (rescored != null) {
                                    confirmed.add(rescored);
                                }
                            }
                            return confirmed;
                        }
                        return EmptyList.INSTANCE;
                    }
                case 6:
                    String packageName = (String) argument;
                    Intrinsics.checkNotNullParameter(packageName, "it");
                    Context context = (Context) this.target;
                    Intrinsics.checkNotNullParameter(context, "context");
                    String label;
                    // The app's own package gets a fixed label without any PackageManager lookup.
                    if (packageName.equals(context.getPackageName())) {
                        label = "SightLock screen filter";
                    } else {
                        Object labelResult;
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            labelResult = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
                        } catch (Throwable error) {
                            // A failed lookup, such as a package that is not installed, becomes a
                            // Failure, and the raw package name is returned in its place.
                            labelResult = ResultKt.createFailure(error);
                        }
                        label = (String) (!(labelResult instanceof Result.Failure) ? labelResult : packageName);
                    }
                    return label;
                case 7:
                    byte[] packet = (byte[]) argument;
                    Intrinsics.checkNotNullParameter(packet, "packet");
                    FileOutputStream stream = (FileOutputStream) this.target;
                    // Locking the stream keeps concurrent writers from interleaving packets. A
                    // failed write is turned into a Failure that is discarded, so that packet is
                    // silently dropped.
                    synchronized (stream) {
                        try {
                            stream.write(packet);
                        } catch (Throwable error) {
                            ResultKt.createFailure(error);
                        }
                    }
                    return unit;
                case 8:
                    ((StatusActivity) this.target).useScanned(((Barcode) argument).getRawValue());
                    return unit;
                default:
                    ((Continuation) this.target).resumeWith(unit);
                    return unit;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
