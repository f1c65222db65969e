/*
 * Filters one window's newly detected boxes before they are stored for the overlay: confirmed
 * boxes always stay, and unconfirmed ones stay only when near a box seen for that window before.
 * The boxes it rejects are kept per window in windowStates, so an unconfirmed box seen again near
 * the same place on the next pass is accepted. Kept boxes that are not near the window's earlier
 * pending boxes are counted and reported through FaceBlurCountTask on a new thread.
 * pendingWindows is then updated and the overlay redrawn.
 */
package app.policy;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.dorrabex.dpc.ScreenFilterService;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class TrackedBoxUpdater implements Runnable {
    public final ScreenFilterService service;
    public final int windowId;
    /**
     * Candidate boxes; their indices line up with confirmedFlags and drawBoxes.
     */
    public final ArrayList boxes;
    public final Rect windowRect;
    public final ArrayList confirmedFlags;
    public final ArrayList drawBoxes;

    public TrackedBoxUpdater(ScreenFilterService screenFilterService, int windowId, ArrayList boxes, Rect windowRect, ArrayList confirmedFlags, ArrayList drawBoxes) {
        this.service = screenFilterService;
        this.windowId = windowId;
        this.boxes = boxes;
        this.windowRect = windowRect;
        this.confirmedFlags = confirmedFlags;
        this.drawBoxes = drawBoxes;
    }

    @Override
    public final void run() {
        ScreenFilterService screenFilterService = this.service;
        HashMap pendingWindows = screenFilterService.pendingWindows;
        List pendingBoxes;
        WindowBoxes windowBoxes = (WindowBoxes) pendingWindows.get(windowId);
        if (windowBoxes == null || (pendingBoxes = windowBoxes.boxes) == null) {
            pendingBoxes = EmptyList.INSTANCE;
        }
        HashMap windowStates = screenFilterService.windowStates;
        List previousBoxes = (List) windowStates.get(windowId);
        if (previousBoxes == null) {
            previousBoxes = EmptyList.INSTANCE;
        }
        // Reference boxes built by CollectionsKt.plus from the window's current pending boxes and the boxes
        // rejected for it last pass; either source may be empty.
        List knownBoxes = CollectionsKt.plus((Collection) pendingBoxes, (Iterable) previousBoxes);
        // an unconfirmed box is kept only when it is near a box already known for this window
        ArrayList keptIndices = new ArrayList<>();
        Iterator indexIterator = CollectionsKt.getIndices(boxes).iterator();
        candidates:
        while (indexIterator.hasNext()) {
            Object next = indexIterator.next();
            int index = ((Number) next).intValue();
            // The do-while falls to continue candidates when no known box is nearby, leaving that
            // index out.
            if (!(Boolean) confirmedFlags.get(index)) {
                if (knownBoxes.isEmpty()) {
                    continue;
                }
                Iterator knownIterator = knownBoxes.iterator();
                do {
                    if (!knownIterator.hasNext()) {
                        continue candidates;
                    }
                } while (!ScreenFilterService.isNear((RectF) knownIterator.next(), (RectF) boxes.get(index)));
            }
            keptIndices.add(next);
        }
        // Clears every window's history once more than 8 windows are stored, which bounds the
        // map's size.
        if (windowStates.size() > 8) {
            windowStates.clear();
        }
        Integer windowKey = windowId;
        ArrayList droppedIndices = new ArrayList<>();
        Iterator allIterator = CollectionsKt.getIndices(boxes).iterator();
        while (allIterator.hasNext()) {
            Object next = allIterator.next();
            if (!keptIndices.contains(((Number) next).intValue())) {
                droppedIndices.add(next);
            }
        }
        ArrayList droppedBoxes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(droppedIndices, 10));
        Iterator droppedIterator = droppedIndices.iterator();
        while (droppedIterator.hasNext()) {
            droppedBoxes.add(boxes.get(((Number) droppedIterator.next()).intValue()));
        }
        // Overwrites this window's history with this pass's rejects, so a rejected box gets one
        // later pass to be accepted by proximity.
        windowStates.put(windowKey, droppedBoxes);
        ArrayList keptBoxes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(keptIndices, 10));
        Iterator keptIterator = keptIndices.iterator();
        while (keptIterator.hasNext()) {
            keptBoxes.add(boxes.get(((Number) keptIterator.next()).intValue()));
        }
        ArrayList keptDrawBoxes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(keptIndices, 10));
        Iterator drawIterator = keptIndices.iterator();
        while (drawIterator.hasNext()) {
            keptDrawBoxes.add(drawBoxes.get(((Number) drawIterator.next()).intValue()));
        }
        // boxes not already shown for this window count as newly blurred
        int newCount = 0;
        if (!keptBoxes.isEmpty()) {
            counting:
            for (Object keptBox : keptBoxes) {
                // Read before pendingWindows is replaced below, so the comparison is against this
                // window's previous boxes.
                WindowBoxes current = (WindowBoxes) pendingWindows.get(windowId);
                if (current != null) {
                    ArrayList currentBoxes = current.boxes;
                    if (!currentBoxes.isEmpty()) {
                        for (Object currentBox : currentBoxes) {
                            if (ScreenFilterService.isNear((RectF) currentBox, (RectF) keptBox)) {
                                continue counting;
                            }
                        }
                    }
                }
                // Guard against int overflow of the count.
                if (++newCount < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        if (newCount > 0) {
            new Thread(new FaceBlurCountTask(screenFilterService, newCount)).start();
        }
        // An empty result removes the window's entry rather than storing an empty one.
        if (keptDrawBoxes.isEmpty()) {
            pendingWindows.remove(windowKey);
        } else {
            pendingWindows.put(windowKey, new WindowBoxes(windowRect, keptDrawBoxes, keptBoxes, System.currentTimeMillis()));
        }
        // The overlay is created through ensureOverlay only when some window still has boxes;
        // otherwise an existing overlay is just invalidated.
        if (!pendingWindows.isEmpty()) {
            View overlay = screenFilterService.ensureOverlay();
            if (overlay != null) {
                overlay.invalidate();
            }
        } else {
            View view = screenFilterService.overlayView;
            if (view != null) {
                view.invalidate();
            }
        }
    }
}
