/*
 * Holds one screenshot and its request settings until it is run. When invoked, it scales the
 * bitmap to the window rectangle held in region's second element. It then passes the scaled bitmap
 * to findFaces along with the label, the two strengths, the request time and the rects.
 */
package app.policy;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.dorrabex.dpc.ScreenFilterService;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public final class ScreenFilterTask2 extends Lambda implements Function0 {
    public final Bitmap bitmap;
    public final ArrayList rects;
    public final Pair region;
    /**
     * ScreenshotCallback sets this to -1 when it rejects the screenshot's timestamp.
     */
    public final long requestTime;
    public final ScreenFilterService service;
    public final float strengthX;
    public final float strengthY;
    public final String label;

    public ScreenFilterTask2(ScreenFilterService service, Bitmap bitmap, Pair region, String label, float strengthX, float strengthY, long requestTime, ArrayList rects) {
        super(0);
        this.service = service;
        this.bitmap = bitmap;
        this.region = region;
        this.label = label;
        this.strengthX = strengthX;
        this.strengthY = strengthY;
        this.requestTime = requestTime;
        this.rects = rects;
    }

    @Override
    public final Object invoke() {
        ScreenFilterService screenFilterService = this.service;
        Rect rect = (Rect) this.region.getSecond();
        Bitmap bitmap = this.bitmap;
        String label = this.label;
        float strengthX = this.strengthX;
        float strengthY = this.strengthY;
        long requestTime = this.requestTime;
        ArrayList rects = this.rects;
        ScreenFilterService current = ScreenFilterService.instance;
        // The scaled bitmap is made for this call only.
        Bitmap scaleToWindow = ScreenFilterService.fitToWindow(bitmap, rect);
        try {
            screenFilterService.findFaces(scaleToWindow, rect, label, strengthX, strengthY, requestTime, rects);
            return Unit.INSTANCE;
        } finally {
            // The finally block recycles the scaled copy even when findFaces throws. The
            // identity check leaves the original bitmap alone when no separate copy was made.
            if (scaleToWindow != bitmap) {
                scaleToWindow.recycle();
            }
        }
    }
}
