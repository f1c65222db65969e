/*
 * Routes a view click to one of eight static AdultActivity handlers. Each handler gets the same
 * activity, the same PolicyParser and the clicked view. The int given at construction picks
 * the handler, so one class can serve many buttons.
 */
package app.policy;

import android.view.View;

import com.dorrabex.dpc.AdultActivity;

public final class AdultStateClickListener implements View.OnClickListener {
    public final int index;
    public final AdultActivity activity;
    public final PolicyParser state;

    public AdultStateClickListener(AdultActivity adultActivity, PolicyParser state, int index) {
        this.index = index;
        this.activity = adultActivity;
        this.state = state;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Indexes 0 to 6 each map to a fixed handler. Any other value, including a negative one,
        // goes to onChangeNightTimesClick.
        switch (this.index) {
            case 0:
                AdultActivity.onAboutLevelClick(this.activity, this.state, view);
                return;
            case 1:
                AdultActivity.onUsageAccessClick(this.activity, this.state, view);
                return;
            case 2:
                AdultActivity.onStateDetailsClick(this.activity, this.state, view);
                return;
            case 3:
                AdultActivity.onStateRefreshClick(this.activity, this.state, view);
                return;
            case 4:
                AdultActivity.onForgetLinkClick(this.activity, this.state, view);
                return;
            case 5:
                AdultActivity.onStateShareClick(this.activity, this.state, view);
                return;
            case 6:
                AdultActivity.onSetNightCutClick(this.activity, this.state, view);
                return;
            default:
                AdultActivity.onChangeNightTimesClick(this.activity, this.state, view);
                return;
        }
    }
}
