/*
 * Dialog click listener that passes the activity, dialog and button index to one of two
 * promptNightTryOut handlers in AdultActivity.
 */
package app.policy;

import android.content.DialogInterface;

import com.dorrabex.dpc.AdultActivity;

public final class AdultPromptListener implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final AdultActivity this$0;

    public AdultPromptListener(AdultActivity adultActivity, int id) {
        this.$r8$classId = id;
        this.this$0 = adultActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Id 0 picks onNightTryOutConfirmed, and every other id picks
        // onTryOutEndConfirmed.
        switch (this.$r8$classId) {
            case 0:
                AdultActivity.onNightTryOutConfirmed(this.this$0, dialogInterface, i);
                break;
            default:
                AdultActivity.onTryOutEndConfirmed(this.this$0, dialogInterface, i);
                break;
        }
    }
}
