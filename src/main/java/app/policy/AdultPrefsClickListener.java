/*
 * Forwards a view click to one of two AdultActivity handlers, chosen by index. Each gets the
 * AppPrefs, the activity and the clicked view.
 */
package app.policy;

import android.view.View;

import com.dorrabex.dpc.AdultActivity;

public final class AdultPrefsClickListener implements View.OnClickListener {
    public final int index;
    public final AppPrefs prefs;
    public final AdultActivity activity;

    public AdultPrefsClickListener(AppPrefs appPrefs, AdultActivity adultActivity, int index) {
        this.index = index;
        this.prefs = appPrefs;
        this.activity = adultActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Index 0 sends the report; any other value goes to onDismissErrorClick.
        switch (this.index) {
            case 0:
                AdultActivity.onSendReportClick(this.prefs, this.activity, view);
                return;
            default:
                AdultActivity.onDismissErrorClick(this.prefs, this.activity, view);
                return;
        }
    }
}
