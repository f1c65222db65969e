/*
 * Finds faces in a bitmap and scores each one, combining the region engine with optional checks
 * selected by a gender setting read on every call. Colour regions found first suppress the faces
 * they overlap and become certain detections of their own. Remaining faces are scored and
 * optionally refined by head, face and body checks. Unless the setting is "men", faceless
 * candidates not already covered are added. A failing optional check is caught and treated as
 * absent rather than aborting the pass.
 */
package app.policy;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.work.impl.DispatchLambda;

import app.work.impl.LockGuard;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import faces.FaceRules;

import com.dorrabex.screenfilter.FaceBox;
import com.dorrabex.screenfilter.ScreenRegions;

import java.util.ArrayList;
import java.util.List;

public final class FaceDetectorPipeline implements FaceDetector {
    public final FaceClassifier faceCheck;
    public final HeadModel headCheck;
    public final RegionDetector bodyFinder;
    public final CandidateDetector facelessFinder;
    public final ScreenPrefsTask genderSource;
    public final ScreenRegions regions;
    public final LockGuard guard;
    public final String description;

    public FaceDetectorPipeline(ScreenRegions engine, RegionDetector bodyFinder, CandidateDetector facelessFinder, HeadModel headCheck, FaceClassifier faceCheck, ScreenPrefsTask genderSource) {
        Intrinsics.checkNotNullParameter(engine, "regions");
        this.regions = engine;
        this.bodyFinder = bodyFinder;
        this.facelessFinder = facelessFinder;
        this.headCheck = headCheck;
        this.faceCheck = faceCheck;
        this.genderSource = genderSource;
        // The faceless finder is only ever invoked through this guard's withLock.
        this.guard = new LockGuard(1);
        // The description is the engine's model names plus one suffix per optional check supplied,
        // e.g. the names followed by " + head check" when only headCheck is given.
        StringBuilder sb = new StringBuilder();
        sb.append(engine.getModelNames());
        sb.append(bodyFinder != null ? " + body finder" : "");
        sb.append(facelessFinder != null ? " + faceless finder" : "");
        sb.append(headCheck != null ? " + head check" : "");
        sb.append(faceCheck != null ? " + face check" : "");
        this.description = sb.toString();
    }

    @Override
    public final ArrayList faces(Bitmap picture) {
        Intrinsics.checkNotNullParameter(picture, "picture");
        // The setting is read per call. "women" disables the face check, "men" skips faceless
        // candidates, and "both" forces the face check below.
        String gender = (String) this.genderSource.invoke();
        FaceClassifier faceChecker;
        if (gender.equals("women")) {
            faceChecker = null;
        } else {
            faceChecker = this.faceCheck;
        }
        ManCardColours colours = ManCardColours.INSTANCE;
        // Each colour region is an int array read as left, top, right, bottom by the overlap test
        // and the detections built from it.
        List colourRegions = RegionFinder.findRegions(picture, new PixelClassifier(1, colours, ManCardColours.class, "colour", "colour(I)I", 0, 1));
        Iterable detected = this.regions.faces(picture);

        // Faces inside a colour region are skipped; each region becomes its own detection below.
        ArrayList outsideColourRegions = new ArrayList<>();
        faceLoop:
        for (Object item : detected) {
            FaceBox box = (FaceBox) item;
            if (!colourRegions.isEmpty()) {
                for (int[] region : (List<int[]>) colourRegions) {
                    // The inequalities are strict, so boxes that only touch a region edge are
                    // kept. Example: a box from 10 to 50 and a region from 50 to 90 do not
                    // overlap, because 50 < 50 fails.
                    if (box.getLeft() < region[2] && region[0] < box.getRight() && box.getTop() < region[3]
                            && region[1] < box.getBottom()) {
                        continue faceLoop;
                    }
                }
            }
            outsideColourRegions.add(item);
        }

        ArrayList detections = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(outsideColourRegions, 10));
        for (FaceBox box : (ArrayList<FaceBox>) outsideColourRegions) {
            // A female score of at least 0.999 counts as certain and skips the head, face and body
            // checks.
            boolean certain = box.getFemaleScore() >= 0.999F;
            float faceScore = -1.0F;
            HeadModel headChecker;
            float headScore;
            // The head check runs only on uncertain faces scoring at least 0.1. A throw is passed
            // to ResultKt.createFailure, and a Result.Failure result becomes -1, so a negative
            // value means no usable head score.
            if (!certain && (headChecker = this.headCheck) != null && box.getFemaleScore() >= 0.1F) {
                Object result;
                try {
                    result = headChecker.score(picture, box.getLeft(), box.getTop(), box.getRight(), box.getBottom());
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                if (result instanceof Result.Failure) {
                    result = -1.0F;
                }
                headScore = ((Number) result).floatValue();
            } else {
                headScore = -1.0F;
            }
            // When the head check ran, it is blended into the female score.
            float score = headScore >= 0.0F ? 0.39999998F * headScore + box.getFemaleScore() * 0.6F
                    : box.getFemaleScore();
            // Under "both" the face check runs on every uncertain face, otherwise only when the
            // blended score is below 0.5. Its result is stored as faceScore and never changes
            // score.
            if (!certain && faceChecker != null && (gender.equals("both") || score < 0.5F)) {
                Object result;
                try {
                    result = faceChecker.score(picture, box.getLeft(), box.getTop(), box.getRight(), box.getBottom());
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                if (result instanceof Result.Failure) {
                    result = -1.0F;
                }
                faceScore = ((Number) result).floatValue();
            }
            int left = box.getLeft();
            int top = box.getTop();
            int right = box.getRight();
            int bottom = box.getBottom();
            if (certain) {
                score = box.getFemaleScore();
            }
            float femaleScore = box.getFemaleScore();
            FaceRecord detection = new FaceRecord(left, top, right, bottom, score, null, 0.0F, femaleScore, headScore, faceScore, certain, 224);
            RegionDetector bodyDetector;
            BodyBox body;
            // The body search runs only on uncertain faces that FaceRules reports as matching
            // the setting and still needing confirmation. A failed search leaves body null and the
            // detection unchanged.
            if (!certain && FaceRules.matches(detection, gender) && FaceRules.needsConfirmation(detection, gender)
                    && (bodyDetector = this.bodyFinder) != null) {
                Object result;
                try {
                    result = bodyDetector.detectRegion(picture, box.getLeft(), box.getTop(), box.getRight(), box.getBottom());
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                if (result instanceof Result.Failure) {
                    result = null;
                }
                body = (BodyBox) result;
            } else {
                body = null;
            }
            if (body != null) {
                // A found body is attached by rebuilding the detection with its rect and score,
                // keeping every face score.
                detection = new FaceRecord(detection.left, detection.top, detection.right, detection.bottom, detection.femaleScore,
                        body.bounds, body.confidence, detection.faceless, detection.faceScore, detection.headScore,
                        detection.faceCheck, detection.card);
            }
            detections.add(detection);
        }

        ArrayList colourDetections = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(colourRegions, 10));
        for (int[] region : (List<int[]>) colourRegions) {
            // Each colour region becomes a detection with certain set and score 0.
            colourDetections.add(new FaceRecord(region[0], region[1], region[2], region[3], 0.0F, null, 0.0F, 0.0F, 0.0F, 1.0F, true, 992));
        }
        ArrayList results = new ArrayList(CollectionsKt.plus(detections, colourDetections));
        if (!gender.equals("men")) {
            // extra starts as EmptyList.INSTANCE and is replaced only when the faceless finder yields a
            // list.
            List extra = EmptyList.INSTANCE;
            CandidateDetector candidateDetector = this.facelessFinder;
            if (candidateDetector != null) {
                Object result;
                try {
                    // A throw, or a Result.Failure result, leaves candidates null and adds nothing.
                    result = guard.withLock(picture, new DispatchLambda(5, candidateDetector));
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                Iterable candidates = (List) (result instanceof Result.Failure ? null : result);
                if (candidates != null) {
                    // Faceless candidates that mostly cover an existing detection are skipped.
                    ArrayList unmatched = new ArrayList<>();
                    candidateLoop:
                    for (Object item : candidates) {
                        Detection candidate = (Detection) item;
                        if (!results.isEmpty()) {
                            for (FaceRecord detection : (ArrayList<FaceRecord>) results) {
                                Rect rect = candidate.bounds;
                                // Candidates whose overlapRatio with any entry of results
                                // exceeds 0.6 are dropped: an overlap of 0.7 is skipped, while
                                // exactly 0.6 is kept.
                                if (FacelessFinderLoader.overlapRatio(rect, new Rect(detection.left, detection.top, detection.right, detection.bottom)) > 0.6F) {
                                    continue candidateLoop;
                                }
                            }
                        }
                        unmatched.add(item);
                    }
                    ArrayList candidateDetections = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(unmatched, 10));
                    extra = candidateDetections;
                    for (Detection candidate : (ArrayList<Detection>) unmatched) {
                        Rect rect = candidate.bounds;
                        // The detection score comes from RangesKt.coerceIn applied to the candidate score
                        // with 0.5 and 0.998. The raw candidate score and a copy of its rect are
                        // kept as the body values.
                        float score = RangesKt.coerceIn(candidate.score, 0.5F, 0.998F);
                        candidateDetections.add(new FaceRecord(rect.left, rect.top, rect.right, rect.bottom, score, new Rect(rect),
                                candidate.score, 0.0F, 0.0F, 0.0F, false, 3840));
                    }
                }
            }
            results = new ArrayList(CollectionsKt.plus(results, extra));
        }
        return results;
    }

    @Override
    public final String getName() {
        return this.description;
    }
}
