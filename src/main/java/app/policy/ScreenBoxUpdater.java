/*
 * Re-aligns detected face boxes with the screen as it is now, merges them into the service's
 * tracked faces, then redraws the overlay. Each box is shifted by how far the content scrolled
 * since its capture. It is then matched to an unused nearby tracked face, or held back one pass in
 * pendingBoxes when it is new and not ready. A tracked face missed this pass ages out after two or
 * three misses, or is dropped at once when a pixel comparison through
 * ScreenFilterService.pixelAt shows the screen under it changed. All of trackedBoxes,
 * pendingBoxes, scrollHistory and the overlay live on the shared ScreenFilterService and are
 * rewritten here.
 */
package app.policy;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.dorrabex.dpc.ScreenFilterService;
import dorrabex.tasks.UiChecksRunnable;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Iterator;

public final class ScreenBoxUpdater implements Runnable {
    public final ScreenFilterService service;
    /**
     * Boxes from one capture in capture-time coordinates; run() shifts them in place, and index i
     * here lines up with index i of hintBoxes, blurredFlags and readyFlags.
     */
    public final ArrayList boxes;
    public final String packageName;
    /**
     * Used as the capture-time scroll whenever no scroll history entry is picked, for example when
     * captureTime is not positive.
     */
    public final float startScrollX;
    public final float startScrollY;
    public final long captureTime;
    public final Rect windowRect;
    public final ArrayList hintBoxes;
    public final ArrayList blurredFlags;
    public final ArrayList readyFlags;
    /**
     * Stored on every face matched or created in this pass. For faces missed in this pass, it is
     * compared with the thumbnail they stored earlier to tell whether the screen under them changed.
     */
    public final ScreenThumbnail thumbnail;

    public ScreenBoxUpdater(ScreenFilterService screenFilterService, ArrayList boxes, String packageName, float startScrollX, float startScrollY, long captureTime, Rect windowRect, ArrayList hintBoxes, ArrayList blurredFlags, ArrayList readyFlags, ScreenThumbnail thumbnail) {
        this.service = screenFilterService;
        this.boxes = boxes;
        this.packageName = packageName;
        this.startScrollX = startScrollX;
        this.startScrollY = startScrollY;
        this.captureTime = captureTime;
        this.windowRect = windowRect;
        this.hintBoxes = hintBoxes;
        this.blurredFlags = blurredFlags;
        this.readyFlags = readyFlags;
        this.thumbnail = thumbnail;
    }

    @Override
    public final void run() {
        ScreenFilterService screenFilterService = this.service;
        // Boxes are merged only while Intrinsics.areEqual holds for the capture's package and the current
        // front package and face blurring is on for that package; otherwise every box is cleared
        // at the bottom.
        if (Intrinsics.areEqual(packageName, screenFilterService.frontPackage) && screenFilterService.faceBlurApplies(packageName)) {
            // scroll entry {time, scrollX, scrollY} recorded shortly before the capture
            float[] scrollAtCapture;
            // A capture time of zero or less skips the history, leaving scrollAtCapture null so
            // the constructor's start scroll values are used.
            if (captureTime > 0L) {
                long sampleTime = captureTime - 65L;
                ArrayDeque scrollHistory = screenFilterService.scrollHistory;
                if (scrollHistory.isEmpty()) {
                    // With no history the current scroll stands in for the capture scroll, which
                    // gives a shift of zero.
                    scrollAtCapture = new float[]{sampleTime, screenFilterService.scrollX, screenFilterService.scrollY};
                } else {
                    float time = sampleTime;
                    if (time < ((float[]) scrollHistory.first())[0]) {
                        scrollAtCapture = (float[]) scrollHistory.first();
                    } else {
                        // Walks the history from its start and keeps the last entry whose time is
                        // at or before sampleTime; breaking at the first later entry relies on the
                        // entries being in time order.
                        Iterator iterator = scrollHistory.iterator();
                        scrollAtCapture = null;
                        while (iterator.hasNext()) {
                            float[] entry = (float[]) iterator.next();
                            if (!(entry[0] <= time)) {
                                break;
                            }
                            scrollAtCapture = entry;
                        }
                    }
                }
            } else {
                scrollAtCapture = null;
            }
            // Content scrolled since the capture: scrollY 500 now and 380 at capture gives shiftY
            // 120, and each box is then moved by -120, so a face captured with top 700 is placed
            // at top 580.
            float shiftX = screenFilterService.scrollX - (scrollAtCapture != null ? scrollAtCapture[1] : startScrollX);
            float shiftY = screenFilterService.scrollY - (scrollAtCapture != null ? scrollAtCapture[2] : startScrollY);
            long currentTimeMillis = System.currentTimeMillis();
            // Marks tracked faces already matched in this pass, so each one takes at most one new
            // box.
            boolean[] trackedUsed = new boolean[screenFilterService.trackedBoxes.size()];
            int capacity = screenFilterService.trackedBoxes.size() + boxes.size();
            ArrayList keptFaces = new ArrayList<>(capacity);
            Ref.IntRef newFaces = new Ref.IntRef();
            ArrayList stillPending = new ArrayList<>();
            boolean[] pendingUsed = new boolean[screenFilterService.pendingBoxes.size()];
            Iterator iterator = boxes.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                int nextIndex = index + 1;
                RectF box = (RectF) iterator.next();
                RectF originalBox = new RectF(box);
                float dx = -shiftX;
                float dy = -shiftY;
                // Moves the caller's RectF in place; originalBox keeps the capture coordinates,
                // stored later as the face's target for pixel comparison.
                box.offset(dx, dy);
                RectF hintBox = (RectF) CollectionsKt.getOrNull(hintBoxes, index);
                if (hintBox != null) {
                    hintBox.offset(dx, dy);
                } else {
                    hintBox = null;
                }
                boolean blurred = Intrinsics.areEqual(CollectionsKt.getOrNull(blurredFlags, index), Boolean.TRUE);
                boolean ready;
                // ready is false only when the box is not blurred and Intrinsics.areEqual holds for its
                // readyFlags entry and Boolean.FALSE; a blurred box always counts as ready.
                if (!blurred && Intrinsics.areEqual(CollectionsKt.getOrNull(readyFlags, index), Boolean.FALSE)) {
                    ready = false;
                } else {
                    ready = true;
                }
                ArrayList tracked = screenFilterService.trackedBoxes;
                int trackedCount = tracked.size();
                int nearest = 0;
                while (true) {
                    if (nearest >= trackedCount) {
                        nearest = -1;
                        break;
                    }
                    // The first unused tracked face in list order whose smoothBox is nearby wins;
                    // nearest becomes -1 when none qualifies.
                    if (!trackedUsed[nearest] && ScreenFilterService.isNear(((TrackedFace) tracked.get(nearest)).smoothBox, box)) {
                        break;
                    }
                    nearest++;
                }
                newBox: {
                    // an unconfirmed new box is only shown once it was already pending from the last pass
                    if (nearest < 0 && !ready) {
                        // Iterates indices into pendingBoxes, skipping any already claimed by an
                        // earlier box of this pass.
                        Iterator pendingIterator = CollectionsKt.getIndices(screenFilterService.pendingBoxes).iterator();
                        Integer pendingIndex = null;
                        while (pendingIterator.hasNext()) {
                            Object candidate = pendingIterator.next();
                            int candidateIndex = ((Number) candidate).intValue();
                            if (!pendingUsed[candidateIndex]) {
                                RectF pendingBox = (RectF) screenFilterService.pendingBoxes.get(candidateIndex);
                                if (ScreenFilterService.isNear(pendingBox, box)) {
                                    pendingIndex = (Integer) candidate;
                                    break;
                                }
                            }
                        }
                        if (pendingIndex == null) {
                            // With no pending match the box is remembered for the next pass and
                            // nothing is shown for it now.
                            stillPending.add(new RectF(box));
                            break newBox;
                        }
                        pendingUsed[pendingIndex.intValue()] = true;
                    }
                    // Built once for both branches from the shifted box, the optional hint box and
                    // the blurred and ready flags.
                    RectF blurBox = screenFilterService.blurArea(screenFilterService.activeWindowId, box, windowRect, hintBox, blurred, ready);
                    if (nearest >= 0) {
                        trackedUsed[nearest] = true;
                        TrackedFace trackedFace = (TrackedFace) screenFilterService.trackedBoxes.get(nearest);
                        // Taken before rawBox and smoothBox are overwritten, so bounds keeps what
                        // ScreenFilterService.animatedRect gives for the face's old state at
                        // currentTimeMillis.
                        RectF currentBox = ScreenFilterService.animatedRect(trackedFace, currentTimeMillis);
                        trackedFace.bounds = new RectF(currentBox);
                        trackedFace.lastSeen = currentTimeMillis;
                        trackedFace.rawBox.set(blurBox);
                        trackedFace.smoothBox.set(box);
                        // A match clears the miss count used by the maxMisses rule below.
                        trackedFace.misses = 0;
                        trackedFace.ready = ready;
                        trackedFace.blurred = blurred;
                        trackedFace.thumbnail = thumbnail;
                        trackedFace.target = originalBox;
                        keptFaces.add(trackedFace);
                    } else {
                        // Counts faces created in this pass; a positive count starts
                        // UiChecksRunnable on a new thread after the loop.
                        newFaces.element++;
                        RectF smoothBox = new RectF(box);
                        TrackedFace newFace = new TrackedFace(blurBox, smoothBox);
                        newFace.ready = ready;
                        newFace.blurred = blurred;
                        newFace.thumbnail = thumbnail;
                        newFace.target = originalBox;
                        keptFaces.add(newFace);
                    }
                }
                index = nextIndex;
            }
            // Pending boxes from the last pass that were not seen again are dropped here, so a box
            // waits at most one pass.
            screenFilterService.pendingBoxes.clear();
            screenFilterService.pendingBoxes.addAll(stillPending);
            int trackedCount = screenFilterService.trackedBoxes.size();
            int goneCount = 0;
            for (int i = 0; i < trackedCount; i++) {
                if (!trackedUsed[i]) {
                    TrackedFace trackedFace = (TrackedFace) screenFilterService.trackedBoxes.get(i);
                    // A miss is counted for every tracked face not matched above.
                    trackedFace.misses++;
                    ScreenThumbnail oldThumbnail = trackedFace.thumbnail;
                    RectF oldTarget = trackedFace.target;
                    // a box missed in this pass goes at once when the screen under it changed
                    sameScreen: {
                        if (oldThumbnail != null && oldTarget != null && thumbnail != null) {
                            RectF movedBox = new RectF(trackedFace.smoothBox);
                            // Shifts the stored box by the scroll since this capture, the opposite
                            // of the offset applied to new boxes.
                            movedBox.offset(shiftX, shiftY);
                            // The pixel comparison runs only when both thumbnails report equal
                            // bounds; otherwise the face falls through to the miss rule.
                            if (oldThumbnail.bounds.equals(thumbnail.bounds)) {
                                // Offsets are tried in steps of bounds height over rows, within
                                // about ±360: height 1000 and 500 rows give step 2 and maxShift
                                // 180, so 361 offsets from -360 to +360 are tried.
                                float step = (float) thumbnail.bounds.height() / thumbnail.rows;
                                int maxShift = (int) (360.0F / step);
                                int shift = -maxShift;
                                float bestDiff;
                                boolean compared;
                                if (shift <= maxShift) {
                                    bestDiff = Float.MAX_VALUE;
                                    compared = false;
                                    // try vertical offsets of the new snapshot against the old one
                                    while (true) {
                                        float diffSum = 0.0F;
                                        float offsetY = shift * step;
                                        int channels = 0;
                                        // 6x6 grid over the inner 80% of the box
                                        for (int row = 0; row < 6; row++) {
                                            for (int col = 0; col < 6; col++) {
                                                // Grid fractions run from 0.1 + 0.4/6 ≈ 0.167 for
                                                // index 0 to about 0.833 for index 5, the cell
                                                // centres of the middle 80% of the box.
                                                float fx = (col + 0.5F) * 0.8F / 6.0F + 0.1F;
                                                float fy = (row + 0.5F) * 0.8F / 6.0F + 0.1F;
                                                float oldLeft = oldTarget.left;
                                                float oldX = oldTarget.width() * fx + oldLeft;
                                                float oldTop = oldTarget.top;
                                                Integer oldPixel = ScreenFilterService.pixelAt(oldThumbnail, oldX, oldTarget.height() * fy + oldTop);
                                                if (oldPixel != null) {
                                                    int oldColor = oldPixel;
                                                    float newLeft = movedBox.left;
                                                    float newX = movedBox.width() * fx + newLeft;
                                                    float newTop = movedBox.top + offsetY;
                                                    Integer newPixel = ScreenFilterService.pixelAt(thumbnail, newX,
                                                            movedBox.height() * fy + newTop);
                                                    if (newPixel != null) {
                                                        int newColor = newPixel;
                                                        // Adds the absolute differences of the three 8-bit
                                                        // channels at bits 16-23, 8-15 and 0-7, so one point
                                                        // adds 0 to 765 and counts as 3 channels.
                                                        int redDiff = Math.abs((oldColor >> 16 & 0xff)
                                                                - (newColor >> 16 & 0xff));
                                                        int redGreenDiff = Math.abs((oldColor >> 8 & 0xff)
                                                                - (newColor >> 8 & 0xff)) + redDiff;
                                                        diffSum += (float) (Math.abs((oldColor & 0xff) - (newColor & 0xff))
                                                                + redGreenDiff);
                                                        channels += 3;
                                                    }
                                                }
                                            }
                                        }
                                        // At least 12 of the 36 points must have both an old and a
                                        // new value before the average per channel is compared
                                        // with 45.
                                        if (channels >= 36) {
                                            bestDiff = Math.min(bestDiff, diffSum / channels);
                                            // A close enough offset means the screen under the
                                            // face is unchanged, so the face leaves the comparison
                                            // and goes on to the miss rule.
                                            if (bestDiff <= 45.0F) {
                                                break sameScreen;
                                            }
                                            compared = true;
                                        }
                                        if (shift == maxShift) {
                                            break;
                                        }
                                        shift++;
                                    }
                                } else {
                                    bestDiff = Float.MAX_VALUE;
                                    compared = false;
                                }
                                // When no offset had enough paired points, the face is dropped at
                                // once if the old snapshot alone had 12 or more readable points;
                                // otherwise it goes on to the miss rule.
                                if (!compared) {
                                    int samples = 0;
                                    for (int row = 0; row < 6; row++) {
                                        for (int col = 0; col < 6; col++) {
                                            float oldLeft = oldTarget.left;
                                            float oldX = oldTarget.width() * ((col + 0.5F) * 0.8F / 6.0F + 0.1F) + oldLeft;
                                            float oldTop = oldTarget.top;
                                            if (ScreenFilterService.pixelAt(oldThumbnail, oldX,
                                                    oldTarget.height() * ((row + 0.5F) * 0.8F / 6.0F + 0.1F) + oldTop) != null) {
                                                samples++;
                                            }
                                        }
                                    }
                                    if (samples >= 12) {
                                        goneCount++;
                                        // continue skips adding to keptFaces, so the face
                                        // disappears in this pass.
                                        continue;
                                    }
                                } else if (bestDiff > 45.0F) {
                                    goneCount++;
                                    continue;
                                }
                            }
                        }
                    }
                    // A face neither ready nor blurred survives one miss and any other face
                    // survives two, so a blurred face reaching misses 3 is dropped; so is any face
                    // whose rawBox isOffscreen reports.
                    int maxMisses = !trackedFace.ready && !trackedFace.blurred ? 2 : 3;
                    if (trackedFace.misses < maxMisses && !screenFilterService.isOffscreen(trackedFace.rawBox)) {
                        keptFaces.add(trackedFace);
                    }
                }
            }
            if (goneCount > 0) {
                DebugLog.log(goneCount + " box(es) gone at once: the screen under them changed");
            }
            if (newFaces.element > 0) {
                new Thread(new UiChecksRunnable(screenFilterService, newFaces, 8)).start();
            }
            // Replaces the tracked list wholesale: matched and new faces in box order first, then
            // the surviving missed faces.
            screenFilterService.trackedBoxes.clear();
            screenFilterService.trackedBoxes.addAll(keptFaces);
            screenFilterService.removeOffscreenBoxes();
            // With nothing tracked, an existing overlay is only invalidated and never created;
            // ensureOverlay is called only when faces remain.
            if (screenFilterService.trackedBoxes.isEmpty()) {
                View view = screenFilterService.overlayView;
                if (view != null) {
                    view.invalidate();
                    return;
                }
                return;
            }
            View overlay = screenFilterService.ensureOverlay();
            if (overlay != null) {
                overlay.invalidate();
                return;
            }
            return;
        }
        // Reached when the package check fails or blurring is off; clearBoxes runs instead of any
        // merge.
        screenFilterService.clearBoxes();
    }
}
