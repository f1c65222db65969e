/*
 * Makes an overlay's layout parameters cover the whole display, bars and cutouts included (API 30).
 */
package overlay;

import android.view.WindowManager;

public final class LayoutParamsCompat {
    private LayoutParamsCompat() {
    }

    public static void apply(WindowManager.LayoutParams params) {
        params.setFitInsetsTypes(0);
        params.setFitInsetsSides(0);
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
}
