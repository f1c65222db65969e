/*
 * Smoothly scrolls a CreditsActivity's scroller vertically to the top of its scrollTarget.
 * ScrollClickListener posts it after a page change. Both indexes run the same code, so the index
 * only tells the two posting sites apart.
 */
package app.policy;

import android.view.View;
import android.widget.ScrollView;

import com.dorrabex.dpc.CreditsActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ScrollToViewRunnable implements Runnable {
    public final CreditsActivity activity;
    public final int index;

    public ScrollToViewRunnable(CreditsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CreditsActivity creditsActivity = this.activity;
        switch (this.index) {
            case 0: {
                Intrinsics.checkNotNullParameter(creditsActivity, "this$0");
                ScrollView scrollView = creditsActivity.scroller;
                // A null scroller ends in throw null, a NullPointerException, before any scroll
                // happens.
                if (scrollView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroller");
                    throw null;
                }
                View view = creditsActivity.scrollTarget;
                // With no target, the scroll goes to 0; a target whose top is 1200 scrolls to y
                // 1200. getTop is measured inside the target's parent, so the two only line up
                // when that parent is the scrolled content.
                scrollView.smoothScrollTo(0, view != null ? view.getTop() : 0);
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(creditsActivity, "this$0");
                ScrollView scrollView = creditsActivity.scroller;
                if (scrollView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroller");
                    throw null;
                }
                View view = creditsActivity.scrollTarget;
                // Same steps as case 0.
                scrollView.smoothScrollTo(0, view != null ? view.getTop() : 0);
                return;
            }
        }
    }
}
