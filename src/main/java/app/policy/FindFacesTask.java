/*
 * Holds one screenshot and its request settings until it is run. When invoked, it scales the
 * bitmap to the window rectangle held in frontWindow's second element. It then passes the scaled bitmap
 * to findFaces along with the package name, the scroll position at the shot, the capture time and the bars.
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

public final class FindFacesTask extends Lambda implements Function0 {
    public final Bitmap bitmap;
    public final ArrayList bars;
    public final Pair frontWindow;
    /**
     * ScreenshotCallback sets this to -1 when it rejects the screenshot's timestamp.
     */
    public final long captureTime;
    public final ScreenFilterService service;
    public final float scrollX;
    public final float scrollY;
    public final String packageName;

    public FindFacesTask(ScreenFilterService service, Bitmap bitmap, Pair frontWindow, String packageName, float scrollX, float scrollY, long captureTime, ArrayList bars) {
        super(0);
        this.service = service;
        this.bitmap = bitmap;
        this.frontWindow = frontWindow;
        this.packageName = packageName;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.captureTime = captureTime;
        this.bars = bars;
    }

    @Override
    public final Object invoke() {
        ScreenFilterService screenFilterService = this.service;
        Rect rect = (Rect) this.frontWindow.getSecond();
        // The scaled bitmap is made for this call only.
        Bitmap scaled = ScreenFilterService.fitToWindow(bitmap, rect);
        try {
            screenFilterService.findFaces(scaled, rect, packageName, scrollX, scrollY, captureTime, bars);
            return Unit.INSTANCE;
        } finally {
            // The finally block recycles the scaled copy even when findFaces throws. The
            // identity check leaves the original bitmap alone when no separate copy was made.
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
    }
}
