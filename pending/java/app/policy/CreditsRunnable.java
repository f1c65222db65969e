/*
 * Runs one of two jobs, chosen by which constructor was used. The CreditsActivity constructor sets
 * index 0: remove the show button from the root, work out the page count from a size, then show
 * the first page. The q.a_2 constructor sets index 1, which passes count and payload to the a
 * method of owner's b field.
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

    public CreditsRunnable(q.a_2 owner, int count, Serializable payload) {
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
                Z0.h_2.e(activity, "this$0");
                final Button show = (Button) this.payload;
                Z0.h_2.e(show, "$show");
                ViewGroup viewGroup = activity.root;
                if (viewGroup == null) {
                    Z0.h_2.g("root");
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
                ((q.a_2) this.owner).b.a(this.count, (Serializable) this.payload);
                return;
        }
    }
}
