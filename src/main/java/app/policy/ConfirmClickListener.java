/*
 * Forwards a dialog click to one of two static AdultActivity handlers, passing the activity, a
 * payload, the dialog and the button. The kind given at construction picks the handler and decides
 * how the payload is cast.
 */
package app.policy;

import android.content.DialogInterface;

import com.dorrabex.dpc.AdultActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    /** Selects which AdultActivity callback handles the click. */
    public final int kind;

    public final AdultActivity activity;

    public final Object payload;

    public ConfirmClickListener(AdultActivity adultActivity, Object payload, int kind) {
        this.kind = kind;
        this.activity = adultActivity;
        this.payload = payload;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // Kind 0 needs a String payload for copyBackupCodes; any other kind needs a Category. A
        // payload of the wrong type throws ClassCastException at click time.
        switch (this.kind) {
            case 0:
                AdultActivity.copyBackupCodes(this.activity, (String) this.payload, dialog, which);
                break;
            default:
                AdultActivity.onBlockAllCategoryClick(this.activity, (Category) this.payload, dialog, which);
                break;
        }
    }
}
