/*
 * Kind 0 is the service's idle check: about once a second it photographs, in turn, the app windows
 * of filtered apps beside the front one, or the front app when no picture was taken for 2 s, and
 * posts itself again while the service is live. Kind 1 runs when a scroll pauses: it redraws the
 * boxes and takes a picture.
 */
package app.policy;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.dorrabex.dpc.ScreenFilterService;

import java.util.ArrayList;
import java.util.List;

public final class ScreenshotTask implements Runnable {
    public final ScreenFilterService service;
    public final int kind;

    public ScreenshotTask(ScreenFilterService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ScreenFilterService service = this.service;
        if (this.kind != 0) {
            if (service.overlayView != null) {
                service.overlayView.invalidate();
            }
            service.takeScreenshot();
            return;
        }
        if (ScreenFilterService.instance != service) {
            return;
        }
        try {
            if (service.isFilterActive()) {
                List<AccessibilityWindowInfo> others = new ArrayList<>();
                List<AccessibilityWindowInfo> windows = service.getWindows();
                if (windows != null) {
                    for (AccessibilityWindowInfo window : windows) {
                        if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION || window.getId() == service.activeWindowId) {
                            continue;
                        }
                        AccessibilityNodeInfo root = window.getRoot();
                        CharSequence pkg = root != null ? root.getPackageName() : null;
                        if (pkg != null && service.shouldFilterFaces(pkg.toString())) {
                            others.add(window);
                        }
                    }
                }
                if (others.size() != service.getLastWindowCount()) {
                    service.setLastWindowCount(others.size());
                    service.setWindowIndex(0);
                }
                if (!others.isEmpty()) {
                    ScreenFilterService.checkOtherWindows(service, others);
                } else if (System.currentTimeMillis() - service.getScreenshotStartTime() >= 2000L
                        && service.shouldFilterFaces(service.frontPackage)) {
                    service.takeScreenshot();
                }
            }
        } catch (Throwable e) {
            DebugLog.log("idle check failed: " + e, false);
        } finally {
            if (ScreenFilterService.instance == service) {
                service.mainHandler.postDelayed(this, 1000L);
            }
        }
    }
}
