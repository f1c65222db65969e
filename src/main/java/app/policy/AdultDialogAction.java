/*
 * Dialog click listener holding a Level: mode 0 sends the click to AdultActivity.confirmRaiseClick
 * and any other mode to confirmTryLevelClick, passing on the dialog and the button index.
 */
package app.policy;

import android.content.DialogInterface;

import com.dorrabex.dpc.AdultActivity;

public final class AdultDialogAction implements DialogInterface.OnClickListener {
    public final AdultActivity activity;
    public final Level item;
    /**
     * Set by the caller, unlike AdultDialogClickListener, whose constructors fix it.
     */
    public final int mode;

    public AdultDialogAction(AdultActivity adultActivity, Level level, int mode) {
        this.mode = mode;
        this.activity = adultActivity;
        this.item = level;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                AdultActivity.confirmRaiseClick(this.activity, this.item, dialog, which);
                return;
            default:
                AdultActivity.confirmTryLevelClick(this.activity, this.item, dialog, which);
                return;
        }
    }
}
