/*
 * Holds a bitmap, a window rectangle and a windowId until it is run. When invoked, it scales the
 * bitmap to the rectangle and passes it, with the windowId, to findFacesInWindow.
 */
package app.policy;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.dorrabex.dpc.ScreenFilterService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BlurRegionTask extends Lambda implements Function0 {
    public final Bitmap bitmap;
    public final int windowId;
    public final Rect rect;
    public final ScreenFilterService service;

    public BlurRegionTask(ScreenFilterService service, Bitmap bitmap, Rect rect, int windowId) {
        super(0);
        this.service = service;
        this.bitmap = bitmap;
        this.rect = rect;
        this.windowId = windowId;
    }

    @Override
    public final Object invoke() {
        ScreenFilterService screenFilterService = this.service;
        // The scaled bitmap exists only for this call.
        Bitmap scaled = ScreenFilterService.fitToWindow(bitmap, rect);
        try {
            screenFilterService.findFacesInWindow(scaled, rect, windowId);
            return Unit.INSTANCE;
        } finally {
            // The scaled copy is recycled even if findFacesInWindow throws. The caller's bitmap
            // is kept when scaling did not make a separate copy.
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
    }
}
