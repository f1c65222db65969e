/*
 * Click listener bound to one AdultActivity, entry and option, which forwards each click to one of
 * two static handlers on AdultActivity chosen by mode.
 */
package app.policy;

import android.view.View;

import com.dorrabex.dpc.AdultActivity;

public final class AdultClickListener implements View.OnClickListener {
    public final AdultActivity activity;
    public final int mode;
    public final Level option;
    public final PolicyParser entry;

    public AdultClickListener(AdultActivity activity, PolicyParser entry, Level option, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
        this.option = option;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 goes to onRaiseLevelClick, and every other mode value goes to onTryLevelClick; both
        // receive the clicked view along with the stored entry and option.
        switch (this.mode) {
            case 0:
            AdultActivity.onRaiseLevelClick(this.activity, entry, option, view);
            return;
            default:
            AdultActivity.onTryLevelClick(this.activity, entry, option, view);
        }
    }
}
