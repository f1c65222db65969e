/*
 * Keeps the API 30 whole-screen picture call in a class of its own.
 */
package capture;

import android.accessibilityservice.AccessibilityService;
import android.view.Display;

import java.util.concurrent.Executor;

public final class ScreenshotCompat {
    private ScreenshotCompat() {
    }

    public static void take(AccessibilityService service, Executor executor, AccessibilityService.TakeScreenshotCallback callback) {
        service.takeScreenshot(Display.DEFAULT_DISPLAY, executor, callback);
    }
}
