/*
 * Forwards a dialog click to a static AdultActivity handler, together with the EditText the user
 * typed into and the activity. The handler is chosen by which constructor built the listener.
 */
package app.policy;

import android.content.DialogInterface;
import android.widget.EditText;

import com.dorrabex.dpc.AdultActivity;

public final class PinDialogListener implements DialogInterface.OnClickListener {

    /** Selects which AdultActivity callback handles the click. */
    public final int kind;

    public final AdultActivity activity;

    public final EditText input;

    /**
     * Activity-first order sets kind 1, which routes to onAuthenticatorCodeConfirmed.
     */
    public PinDialogListener(AdultActivity adultActivity, EditText editText) {
        this.kind = 1;
        this.activity = adultActivity;
        this.input = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // Only kinds 0 and 1 exist, so default is kind 1.
        switch (this.kind) {
            case 0:
                AdultActivity.onKeyHolderEmailConfirmed(this.input, this.activity, dialog, which);
                break;
            default:
                AdultActivity.onAuthenticatorCodeConfirmed(this.input, this.activity, dialog, which);
                break;
        }
    }

    /**
     * EditText-first order sets kind 0, which routes to onKeyHolderEmailConfirmed. The two
     * constructors differ only in argument order, so swapping them changes the handler.
     */
    public PinDialogListener(EditText editText, AdultActivity adultActivity) {
        this.kind = 0;
        this.input = editText;
        this.activity = adultActivity;
    }
}
