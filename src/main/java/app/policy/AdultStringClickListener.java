/*
 * Forwards a view click to one of three AdultActivity handlers, chosen by index. Each gets the
 * activity, the text fixed at construction and the clicked view.
 */
package app.policy;

import android.view.View;

import com.dorrabex.dpc.AdultActivity;

public final class AdultStringClickListener implements View.OnClickListener {
    public final int index;
    public final AdultActivity activity;
    public final String text;

    public AdultStringClickListener(AdultActivity adultActivity, String text, int index) {
        this.index = index;
        this.activity = adultActivity;
        this.text = text;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Index 0 opens and index 1 copies. Any other value goes to onRemoveNightAppClick.
        switch (this.index) {
            case 0:
                AdultActivity.onTextOpenClick(this.activity, this.text, view);
                return;
            case 1:
                AdultActivity.onTextCopyClick(this.activity, this.text, view);
                return;
            default:
                AdultActivity.onRemoveNightAppClick(this.activity, this.text, view);
                return;
        }
    }
}
