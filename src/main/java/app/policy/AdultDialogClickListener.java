/*
 * Routes one dialog click to one of two AdultActivity handlers, chosen by which constructor built
 * the listener: the List constructor sets mode 0 for onExceptionToBlockChosen, and the Map constructor
 * sets mode 1 for onNightAppsChosen.
 */
package app.policy;

import android.content.DialogInterface;

import com.dorrabex.dpc.AdultActivity;

import java.util.List;
import java.util.Map;

public final class AdultDialogClickListener implements DialogInterface.OnClickListener {
    public final AdultActivity activity;
    /**
     * Holds either the List or the Map given to the constructor; onClick casts it according to
     * mode, so the two must stay paired.
     */
    public final Object items;
    public final String second;
    public final int mode;
    public final String first;

    public AdultDialogClickListener(AdultActivity adultActivity, String title, String message, List list) {
        this.mode = 0;
        this.activity = adultActivity;
        this.first = title;
        this.items = list;
        this.second = message;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                AdultActivity.onExceptionToBlockChosen(this.activity, this.first, (List) this.items, this.second, dialog, which);
                return;
            // Any mode other than 0 takes the Map path.
            default:
                AdultActivity.onNightAppsChosen(this.activity, this.first, this.second, (Map) this.items, dialog, which);
                return;
        }
    }

    public AdultDialogClickListener(AdultActivity adultActivity, String start, String end, Map items) {
        this.mode = 1;
        this.activity = adultActivity;
        this.first = start;
        this.second = end;
        this.items = items;
    }
}
