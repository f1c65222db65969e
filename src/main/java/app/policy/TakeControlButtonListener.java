/*
 * Forwards a click to one of two static TakeControlActivity handlers chosen by id. Each handler
 * gets the activity, the stored button, the warning TextView and the clicked view, so both steps
 * can update the same two widgets.
 */
package app.policy;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrabex.dpc.TakeControlActivity;

public final class TakeControlButtonListener implements View.OnClickListener {
    public final int id;
    public final TakeControlActivity activity;
    public final Button thisPhoneButton;
    public final TextView warning;

    public TakeControlButtonListener(TakeControlActivity takeControlActivity, Button button, TextView textView, int id) {
        this.id = id;
        this.activity = takeControlActivity;
        this.thisPhoneButton = button;
        this.warning = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Id 0 calls onThisPhoneClick, and every other id calls onThisPhoneConfirmClick.
        switch (this.id) {
            case 0:
                TakeControlActivity.onThisPhoneClick(this.activity, this.thisPhoneButton, this.warning, view);
                return;
            default:
                TakeControlActivity.onThisPhoneConfirmClick(this.activity, this.thisPhoneButton, this.warning, view);
                return;
        }
    }
}
