/*
 * Receives the picture of another window taken by checkOtherWindows: copies it into a software
 * ARGB_8888 bitmap and hands it to handleScreenshot, with a BlurRegionTask for the face check when
 * face blur is wanted. Success and failure both clear service.screenshotInFlight.
 */
package app.policy;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.util.Log;

import com.dorrabex.dpc.ScreenFilterService;

/**
 * Every field is fixed when the callback is built for one window's picture. onFailure reads only
 * service; bounds and windowId are used only to build the face-check task in onSuccess.
 */
public final class WindowScreenshotCallback implements AccessibilityService.TakeScreenshotCallback {
    public final ScreenFilterService service;
    public final boolean explicit;
    public final boolean faceBlur;
    public final Rect bounds;
    public final int windowId;

    public WindowScreenshotCallback(ScreenFilterService service, boolean explicit, boolean faceBlur, Rect bounds, int windowId) {
        this.service = service;
        this.explicit = explicit;
        this.faceBlur = faceBlur;
        this.bounds = bounds;
        this.windowId = windowId;
    }

    @Override
    public final void onFailure(int code) {
        Log.w("DorraBex", "Screen filter: picture of another window refused by Android, code " + code);
        DebugLog.log("other window picture refused, code " + code);
        // The flag is cleared on a refusal as well, so a refused picture does not leave it set.
        this.service.screenshotInFlight = false;
    }

    @Override
    public final void onSuccess(AccessibilityService.ScreenshotResult screenshot) {
        try {
            // wrapHardwareBuffer gives a hardware-backed bitmap, which may be null. Copying it to
            // ARGB_8888 makes a software bitmap whose pixels can be read. A null wrap hands
            // nothing on.
            HardwareBuffer hardwareBuffer = screenshot.getHardwareBuffer();
            Bitmap wrapped = Bitmap.wrapHardwareBuffer(hardwareBuffer, screenshot.getColorSpace());
            Bitmap bitmap = wrapped != null ? wrapped.copy(Bitmap.Config.ARGB_8888, false) : null;
            // The software copy owns its own pixels, so the buffer can be closed before the
            // picture is handed on.
            hardwareBuffer.close();
            if (bitmap != null) {
                // A face check runs only when faceBlur is set. Its task gets this window's bounds
                // and id so later passes can match the result to the window.
                ScreenFilterService.handleScreenshot(this.service, bitmap, this.explicit,
                        this.faceBlur ? new BlurRegionTask(this.service, bitmap, this.bounds, this.windowId) : null);
            }
        } catch (Throwable th) {
            Log.w("DorraBex", "Screen filter: could not check another window", th);
        } finally {
            // This runs after a handoff, a null bitmap or a thrown error alike.
            this.service.screenshotInFlight = false;
        }
    }
}
