/*
 * Routes a view click to one of two static TakeControlActivity handlers, passing the stored
 * Function0 and the clicked view.
 */
package app.policy;

import android.view.View;

import com.dorrabex.dpc.TakeControlActivity;

import kotlin.jvm.functions.Function0;

public final class TakeControlClickListener implements View.OnClickListener {
    public final int id;
    public final Function0 action;

    public TakeControlClickListener(Function0 action, int id) {
        this.id = id;
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Id 0 picks the big-button handler. Any other id, not only 1, goes to the
        // secondary-button handler.
        switch (this.id) {
            case 0:
                TakeControlActivity.onBigButtonClick(this.action, view);
                return;
            default:
                TakeControlActivity.onSecondaryButtonClick(this.action, view);
                return;
        }
    }
}
