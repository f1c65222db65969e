/*
 * View click listener tied to one KeyHolder: mode 0 sends taps to AdultActivity.onKeyHolderTapped
 * and any other mode to onResendInvitationClick, passing the clicked view.
 */
package app.policy;

import android.view.View;

import com.dorrabex.dpc.AdultActivity;

public final class AdultViewClickListener implements View.OnClickListener {
    public final AdultActivity activity;
    public final KeyHolder holder;
    /**
     * Fixed at construction, so one holder needs a separate listener for each action.
     */
    public final int mode;

    public AdultViewClickListener(AdultActivity adultActivity, KeyHolder keyHolder, int mode) {
        this.mode = mode;
        this.activity = adultActivity;
        this.holder = keyHolder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                AdultActivity.onKeyHolderTapped(this.activity, this.holder, view);
                return;
            default:
                AdultActivity.onResendInvitationClick(this.activity, this.holder, view);
                return;
        }
    }
}
