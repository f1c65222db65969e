/*
 * Forwards a dialog click to one of five AdultActivity handlers, chosen by index, together with
 * two payload objects. Each index casts the payloads to the types its handler needs, and the
 * handlers do not all take the activity in the same argument position.
 */
package app.policy;

import android.content.DialogInterface;

import com.dorrabex.dpc.AdultActivity;

import java.util.ArrayList;
import java.util.List;

public final class AdultListDialogListener implements DialogInterface.OnClickListener {
    public final int index;
    public final AdultActivity activity;
    public final Object first;
    public final Object second;

    public AdultListDialogListener(AdultActivity adultActivity, Object first, Object second, int index) {
        this.index = index;
        this.activity = adultActivity;
        this.first = first;
        this.second = second;
    }

    /**
     * Stores the same fields as the first constructor, but takes the list first. The two
     * constructors can be told apart by their parameter types.
     */
    public AdultListDialogListener(List list, AdultActivity adultActivity, Object second, int index) {
        this.index = index;
        this.first = list;
        this.activity = adultActivity;
        this.second = second;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int option) {
        // The types each index needs are: 0, ArrayList and Level; 1, ArrayList and String;
        // 2, List and List; 3, Category and List; any other value, ArrayList and List. A wrong
        // pairing fails with ClassCastException when clicked, not when the listener is built.
        switch (this.index) {
            case 0:
                AdultActivity.onWhatChangesClick((ArrayList) this.first, this.activity, (Level) this.second, dialog, option);
                return;
            case 1:
                AdultActivity.onFaceBlurChosen(this.activity, (ArrayList) this.first, (String) this.second, dialog, option);
                return;
            case 2:
                AdultActivity.onApprovedSiteRemoved((List) this.first, this.activity, (List) this.second, dialog, option);
                return;
            case 3:
                AdultActivity.onCategoryAppsKept(this.activity, (Category) this.first, (List) this.second, dialog, option);
                return;
            default:
                AdultActivity.onCategoryChosen((ArrayList) this.first, this.activity, (List) this.second, dialog, option);
                return;
        }
    }
}
