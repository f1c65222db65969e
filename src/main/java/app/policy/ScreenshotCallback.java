/*
 * Receives the result of a screenshot request from the accessibility service. On success it copies
 * the hardware buffer into a software ARGB_8888 bitmap and checks the capture time. It then passes
 * the bitmap to ScreenFilterService.handleScreenshot, together with a FindFacesTask when
 * frontWindow is set. Both success and failure clear service.screenshotInFlight.
 */
package app.policy;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.SystemClock;
import android.util.Log;

import com.dorrabex.dpc.ScreenFilterService;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ScreenshotCallback implements AccessibilityService.TakeScreenshotCallback {
    public final ArrayList bars;
    public final Pair frontWindow;
    public final long requestTime;
    public final ScreenFilterService service;
    public final float scrollX;
    public final float scrollY;
    public final boolean explicit;
    public final String packageName;

    public ScreenshotCallback(ScreenFilterService service, boolean explicit, Pair frontWindow, long requestTime, String packageName, float scrollX, float scrollY, ArrayList bars) {
        this.service = service;
        this.explicit = explicit;
        this.frontWindow = frontWindow;
        this.requestTime = requestTime;
        this.packageName = packageName;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.bars = bars;
    }

    @Override
    public final void onFailure(int code) {
        Log.w("DorraBex", "Screen filter: picture refused by Android, code " + code);
        DebugLog.log("picture refused, code " + code);
        // The refusal is logged twice, and the in-flight flag is cleared so that the service is
        // not left waiting.
        this.service.screenshotInFlight = false;
    }

    @Override
    public final void onSuccess(AccessibilityService.ScreenshotResult screenshot) {
        Bitmap bitmap;
        Intrinsics.checkNotNullParameter(screenshot, "result");
        try {
            try {
                HardwareBuffer hardwareBuffer = screenshot.getHardwareBuffer();
                Intrinsics.checkNotNullExpressionValue(hardwareBuffer, "getHardwareBuffer(...)");
                Bitmap wrapped = Bitmap.wrapHardwareBuffer(hardwareBuffer, screenshot.getColorSpace());
                if (wrapped != null) {
                    // Hardware bitmaps do not allow pixel reads such as getPixels, so the picture
                    // is copied into ARGB_8888 memory. If the wrap returns null, nothing is passed
                    // on.
                    bitmap = wrapped.copy(Bitmap.Config.ARGB_8888, false);
                } else {
                    bitmap = null;
                }
                // The copy does not depend on the buffer, so the buffer is closed before the copy
                // is used.
                hardwareBuffer.close();
                if (bitmap != null) {
                    long timestamp = screenshot.getTimestamp();
                    Long captureTime = timestamp;
                    // Timestamps from the future or from before the request are not trusted.
                    if (timestamp > SystemClock.uptimeMillis() || this.requestTime - 50 > captureTime) {
                        captureTime = null;
                    }
                    // -1 tells the task that no usable capture time exists. With no frontWindow, no
                    // follow-up task is created.
                    ScreenFilterService.handleScreenshot(this.service, bitmap, this.explicit, this.frontWindow != null ? new FindFacesTask(this.service, bitmap, this.frontWindow, this.packageName, this.scrollX, this.scrollY, captureTime != null ? captureTime.longValue() : -1L, this.bars) : null);
                }
            } catch (Throwable th) {
                // Errors during processing are logged and not rethrown, and the flag is still
                // cleared below.
                Log.w("DorraBex", "Screen filter: could not check the screen", th);
            }
            this.service.screenshotInFlight = false;
        } catch (Throwable th) {
            // This covers a throw from the logging itself: the flag is cleared before the
            // Throwable moves on.
            this.service.screenshotInFlight = false;
            throw th;
        }
    }
}
