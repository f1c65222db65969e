/*
 * Holds a bitmap, a window rectangle and a level until it is run. When invoked, it scales the
 * bitmap to the rectangle and passes it, with the level, to findFacesInWindow.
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
    public final int level;
    public final Rect rect;
    public final ScreenFilterService service;

    public BlurRegionTask(ScreenFilterService service, Bitmap bitmap, Rect rect, int level) {
        super(0);
        this.service = service;
        this.bitmap = bitmap;
        this.rect = rect;
        this.level = level;
    }

    @Override
    public final Object invoke() {
        ScreenFilterService screenFilterService = this.service;
        Bitmap bitmap = this.bitmap;
        Rect rect = this.rect;
        int level = this.level;
        // The scaled bitmap exists only for this call.
        Bitmap scaleToWindow = ScreenFilterService.fitToWindow(bitmap, rect);
        try {
            screenFilterService.findFacesInWindow(scaleToWindow, rect, level);
            return Unit.INSTANCE;
        } finally {
            // The scaled copy is recycled even if findFacesInWindow throws. The caller's bitmap
            // is kept when scaling did not make a separate copy.
            if (scaleToWindow != bitmap) {
                scaleToWindow.recycle();
            }
        }
    }
}
