/*
 * Routes a view click to one of two static TakeControlActivity handlers, passing the stored
 * Function0 and the clicked view.
 */
package app.policy;

import android.view.View;

import com.dorrabex.dpc.TakeControlActivity;

import kotlin.jvm.functions.Function0;

public final class TakeControlClickListener implements View.OnClickListener {
    public final int $r8$classId;
    public final Function0 $activity;

    public TakeControlClickListener(Function0 callback, int id) {
        this.$r8$classId = id;
        this.$activity = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Id 0 picks the big-button handler. Any other id, not only 1, goes to the
        // secondary-button handler.
        switch (this.$r8$classId) {
            case 0:
                TakeControlActivity.onBigButtonClick(this.$activity, view);
                return;
            default:
                TakeControlActivity.onSecondaryButtonClick(this.$activity, view);
                return;
        }
    }
}
