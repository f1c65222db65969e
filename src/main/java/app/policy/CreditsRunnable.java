/*
 * Runs one of two jobs, chosen by which constructor was used. The CreditsActivity constructor sets
 * index 0: remove the show button from the root, work out the page count from a size, then show
 * the first page. The ActivityResultRegistry constructor sets index 1, which dispatches payload as
 * the result for request code count.
 */
package app.policy;

import android.view.ViewGroup;
import android.widget.Button;

import com.dorrabex.dpc.CreditsActivity;

import java.io.Serializable;

public final class CreditsRunnable implements Runnable {
    public final int index;
    public final Object owner;
    public final Object payload;
    public final int count;

    public CreditsRunnable(CreditsActivity owner, Button payload, int count) {
        this.index = 0;
        this.owner = owner;
        this.payload = payload;
        this.count = count;
    }

    public CreditsRunnable(androidx.activity.result.ActivityResultRegistry owner, int count, Serializable payload) {
        this.index = 1;
        this.owner = owner;
        this.count = count;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.index) {
            case 0:
                final CreditsActivity activity = (CreditsActivity) this.owner;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
                final Button show = (Button) this.payload;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(show, "$show");
                ViewGroup viewGroup = activity.root;
                if (viewGroup == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("root");
                    throw null;
                }
                // The button is removed before paging starts.
                viewGroup.removeView(show);
                // Rounds count up to whole pages of 500, with at least one page. A count of 1001
                // gives (1001+499)/500 = 3, and a count of 0 gives 1. A count above
                // Integer.MAX_VALUE minus 499 wraps negative and also ends at 1.
                activity.pageCount = Math.max(1, (this.count + 499) / 500);
                activity.showPage(0);
                return;
            default:
                ((androidx.activity.result.ActivityResultRegistry) this.owner).dispatchResult(this.count, (Serializable) this.payload);
                return;
        }
    }
}
