/*
 * The screen filter service's own jobs, chosen by kind. 0 covers an explicit screen and goes back;
 * 2 ends a scroll; 3 runs the start-up checks; 4 and 5 load the explicit scorer and the face
 * detector on the threads that use them; 6 resets the boxes when another app comes to the front.
 */
package app.policy;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorrabex.dpc.ScreenFilterService;

import overlay.LayoutParamsCompat;

/**
 * run dispatches on kind; any value other than 0, 2, 3, 4 and 5, including 1, falls to default.
 */
public final class ScreenFilterTask implements Runnable {
    public final ScreenFilterService service;
    public final int kind;

    public ScreenFilterTask(ScreenFilterService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ScreenFilterService service = this.service;
        switch (this.kind) {
            case 0: {
                String pkg = service.frontPackage;
                // Returns early only when a front package is known and shouldFilterApp rejects it;
                // a null package still covers the screen and logs "null".
                if (pkg != null && !service.shouldFilterApp(pkg)) {
                    return;
                }
                Log.i("DorraBex", "Screen filter: explicit screen covered in " + pkg);
                DebugLog.log("explicit screen covered in " + pkg, true);
                // Set to 2000 ms past now, which is later than the 1500 ms removal of the label
                // below.
                service.nextAllowedTime = System.currentTimeMillis() + 2000L;
                // The label is built only when none is shown. labelView is set only after addView
                // succeeds, so a failed add leaves it null and the next run tries again.
                if (service.labelView == null) {
                    TextView label = new TextView(service);
                    label.setBackgroundColor(Color.rgb(128, 128, 128));
                    label.setTextColor(Color.WHITE);
                    label.setTextSize(20f);
                    label.setGravity(Gravity.CENTER);
                    label.setText("Covered by the screen filter");
                    // An opaque, full-screen accessibility overlay that takes no focus and may
                    // extend past the screen insets.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.OPAQUE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        LayoutParamsCompat.apply(params);
                    }
                    try {
                        ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).addView(label, params);
                        service.labelView = label;
                    } catch (Throwable e) {
                        Log.w("DorraBex", "Screen filter: could not cover the screen", e);
                    }
                }
                // Back is pressed even when the overlay could not be added.
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                service.mainHandler.postDelayed(service::removeLabel, 1500L);
                return;
            }
            // Clears the scroll state and redraws the overlay before taking the new screenshot.
            case 2:
                service.scrolling = false;
                service.velocityX = 0f;
                service.velocityY = 0f;
                if (service.overlayView != null) {
                    service.overlayView.invalidate();
                }
                service.takeScreenshot();
                return;
            case 3: {
                String header = "Android " + Build.VERSION.SDK_INT + ", " + Build.MANUFACTURER + " " + Build.MODEL
                        + ", woman's-face model " + service.modelChecksum();
                DebugLog.header = header;
                service.findBrowserPackages();
                service.findLauncherPackage();
                // Below API 30 only the picture note is logged. API 30 to 33 gets the face-blur
                // note, and API 34 and up gets neither.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    Log.i("DorraBex", "Screen filter: pictures need Android 11 or later");
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    DebugLog.log("face blur needs Android 14 or later", true);
                }
                return;
            }
            case 4: {
                // The scorer is obtained from its holder on whichever thread runs this task, and
                // only its name is logged.
                ImageScorer scorer = (ImageScorer) service.getScorerHolder().getValue();
                DebugLog.log("explicit check: " + scorer.getName(), true);
                return;
            }
            case 5: {
                // As in case 4, the detector is obtained from its holder on this task's thread.
                FaceDetector detector = (FaceDetector) service.getFaceDetectorHolder().getValue();
                DebugLog.log("face check: " + detector.getName(), true);
                return;
            }
            default:
                // Boxes, scroll history, window cursor and velocities are all reset before the
                // fresh screenshot, so the new capture starts from empty state.
                service.clearBoxes();
                service.scrollHistory.clear();
                service.getWindowCursor().clear();
                service.velocityX = 0f;
                service.velocityY = 0f;
                service.takeScreenshot();
                return;
        }
    }
}
