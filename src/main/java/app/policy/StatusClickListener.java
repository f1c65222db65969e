/*
 * Routes a StatusActivity click by the action code fixed at construction. Code 0 calls
 * onScanClick, and every other value, not only 1, calls onTakeControlClick, both with the clicked
 * view.
 */
package app.policy;

import android.view.View;

import com.dorrabex.dpc.StatusActivity;

public final class StatusClickListener implements View.OnClickListener {
    public final int action;
    public final StatusActivity activity;

    public StatusClickListener(StatusActivity statusActivity, int action) {
        this.action = action;
        this.activity = statusActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                StatusActivity.onScanClick(this.activity, view);
                return;
            default:
                StatusActivity.onTakeControlClick(this.activity, view);
                return;
        }
    }
}
