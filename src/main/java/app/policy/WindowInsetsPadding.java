/*
 * Applies window insets as view padding in one of three ways, chosen by index. Index 0 hands the
 * work to AdultActivity.applyRootInsets. The other two pad the view from the system-bar and
 * display-cutout insets, one with no margin and one with a fixed 64-pixel margin.
 */
package app.policy;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import com.dorrabex.dpc.AdultActivity;

import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsPadding implements View.OnApplyWindowInsetsListener {
    public final int index;

    public WindowInsetsPadding(int index) {
        this.index = index;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.index) {
            case 0:
                return AdultActivity.applyRootInsets(view, windowInsets);
            case 1: {
                Intrinsics.checkNotNullParameter(view, "v");
                Intrinsics.checkNotNullParameter(windowInsets, "insets");
                // Asking for both types at once gives, per side, the larger of the bar and cutout
                // insets. For example, a 24 px status bar under an 80 px cutout gives a top of 80.
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                // The insets are returned as received, not consumed.
                return windowInsets;
            }
            default: {
                Intrinsics.checkNotNullParameter(view, "v");
                Intrinsics.checkNotNullParameter(windowInsets, "insets");
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
                // Each side gets 64 extra pixels on top of its inset; a top inset of 80 becomes
                // padding of 144.
                view.setPadding(insets.left + 64, insets.top + 64, insets.right + 64, insets.bottom + 64);
                return windowInsets;
            }
        }
    }
}
