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
    public final int $r8$classId;
    public final TakeControlActivity this$0;
    public final Button $btnThisPhone;
    public final TextView $warning;

    public TakeControlButtonListener(TakeControlActivity takeControlActivity, Button button, TextView textView, int id) {
        this.$r8$classId = id;
        this.this$0 = takeControlActivity;
        this.$btnThisPhone = button;
        this.$warning = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Id 0 calls onThisPhoneClick, and every other id calls onThisPhoneConfirmClick.
        switch (this.$r8$classId) {
            case 0:
                TakeControlActivity.onThisPhoneClick(this.this$0, this.$btnThisPhone, this.$warning, view);
                return;
            default:
                TakeControlActivity.onThisPhoneConfirmClick(this.this$0, this.$btnThisPhone, this.$warning, view);
                return;
        }
    }
}
