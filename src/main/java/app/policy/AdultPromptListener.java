/*
 * Dialog click listener that passes the activity, dialog and button index to one of two
 * promptNightTryOut handlers in AdultActivity.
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
        // Id 0 picks onNightTryOutConfirmed, and every other id picks
        // onTryOutEndConfirmed.
        switch (this.id) {
            case 0:
                AdultActivity.onNightTryOutConfirmed(this.activity, dialog, which);
                break;
            default:
                AdultActivity.onTryOutEndConfirmed(this.activity, dialog, which);
                break;
        }
    }
}
