/*
 * Forwards a dialog button press to one of three AdultActivity handlers, chosen by index. Each
 * handler gets the activity, the two strings fixed at construction, the dialog and the option
 * value that the dialog reports.
 */
package app.policy;

import android.content.DialogInterface;

import com.dorrabex.dpc.AdultActivity;

public final class AdultTextChoiceListener implements DialogInterface.OnClickListener {
    public final int index;
    public final AdultActivity activity;
    public final String first;
    public final String second;

    public AdultTextChoiceListener(AdultActivity adultActivity, String first, String second, int index) {
        this.index = index;
        this.activity = adultActivity;
        this.first = first;
        this.second = second;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int option) {
        // Index 0 confirms and index 1 is neutral. Any other value goes to onAuthenticatorCopyKey.
        switch (this.index) {
            case 0:
                AdultActivity.onAuthenticatorEnterCode(this.activity, this.first, this.second, dialog, option);
                return;
            case 1:
                AdultActivity.onAuthenticatorOpenApp(this.activity, this.first, this.second, dialog, option);
                return;
            default:
                AdultActivity.onAuthenticatorCopyKey(this.activity, this.first, this.second, dialog, option);
                return;
        }
    }
}
