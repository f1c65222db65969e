/*
 * Handles three kinds of click on one target, chosen by index. Indexes 0 and 1 step a
 * CreditsActivity back or forward by one page, then post a ScrollToViewRunnable to its scroller.
 * Any other index refreshes a TextView with a freshly built report.
 */
package app.policy;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorrabex.dpc.CreditsActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ScrollClickListener implements View.OnClickListener {
    /**
     * Typed as KeyEvent.Callback because both an Activity and a TextView implement it. Each branch
     * casts it back to the type it expects.
     */
    public final KeyEvent.Callback target;
    public final int index;

    public ScrollClickListener(KeyEvent.Callback target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.index) {
            case 0: {
                CreditsActivity creditsActivity = (CreditsActivity) this.target;
                Intrinsics.checkNotNullParameter(creditsActivity, "this$0");
                // No bounds check is made here; page minus one goes to showPage as is, and any
                // limit is up to showPage.
                creditsActivity.showPage(creditsActivity.page - 1);
                View scroller = creditsActivity.scroller;
                if (scroller != null) {
                    // The scroll is posted, so it runs on a later turn of the main loop, after
                    // showPage has returned.
                    scroller.post(new ScrollToViewRunnable(creditsActivity, 0));
                    return;
                } else {
                    // When the scroller is still null, this calls Intrinsics.throwUninitializedPropertyAccessException and then throw null,
                    // which raises a NullPointerException. The click never ends normally in that
                    // state.
                    Intrinsics.throwUninitializedPropertyAccessException("scroller");
                    throw null;
                }
            }
            case 1: {
                CreditsActivity creditsActivity = (CreditsActivity) this.target;
                Intrinsics.checkNotNullParameter(creditsActivity, "this$0");
                creditsActivity.showPage(creditsActivity.page + 1);
                View scroller = creditsActivity.scroller;
                if (scroller != null) {
                    scroller.post(new ScrollToViewRunnable(creditsActivity, 1));
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("scroller");
                    throw null;
                }
            }
            default: {
                TextView textView = (TextView) this.target;
                Intrinsics.checkNotNullParameter(textView, "$report");
                // The report is rebuilt on every click, so it reflects the state at the moment of
                // the press.
                textView.setText(DebugLog.INSTANCE.recentLinesText());
                return;
            }
        }
    }
}
