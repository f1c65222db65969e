/*
 * Dialog click listener that passes the activity, dialog and button index to one of two
 * promptRepeatLength handlers in AdultActivity.
 */
package app.policy;

import android.content.DialogInterface;

import com.dorrabex.dpc.AdultActivity;

public final class AdultPromptListener implements DialogInterface.OnClickListener {
    public final int id;
    public final AdultActivity activity;

    public AdultPromptListener(AdultActivity adultActivity, int id) {
        this.id = id;
        this.activity = adultActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Id 0 picks promptRepeatLength$lambda$90, and every other id picks
        // promptRepeatLength$lambda$91.
        switch (this.id) {
            case 0:
                AdultActivity.promptRepeatLength$lambda$90(this.activity, dialog, which);
                break;
            default:
                AdultActivity.promptRepeatLength$lambda$91(this.activity, dialog, which);
                break;
        }
    }
}
