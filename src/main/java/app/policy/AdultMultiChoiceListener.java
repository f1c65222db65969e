/*
 * Forwards a checkbox toggle in a multi-choice dialog to one of two AdultActivity handlers, chosen
 * by index. The dialog, the item position, the new checked state and the checkedItems array given
 * at construction are passed on.
 */
package app.policy;

import android.content.DialogInterface;

import com.dorrabex.dpc.AdultActivity;

public final class AdultMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final int index;
    public final boolean[] checkedItems;

    public AdultMultiChoiceListener(boolean[] checkedItems, int index) {
        this.index = index;
        // The array reference is kept as given, so the handlers and whoever built the dialog share
        // the same array.
        this.checkedItems = checkedItems;
    }

    @Override // android.content.DialogInterface.OnMultiChoiceClickListener
    public final void onClick(DialogInterface dialog, int option, boolean checked) {
        switch (this.index) {
            case 0:
                AdultActivity.onItemChecked(this.checkedItems, dialog, option, checked);
                return;
            default:
                AdultActivity.onOptionChecked(this.checkedItems, dialog, option, checked);
                return;
        }
    }
}
