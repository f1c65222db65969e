/*
 * Dialog click listener that forwards the clicked index to one of three AdultActivity handlers.
 * Each handler also receives the PolicyParser, dialog, activity and app list this listener was
 * built with.
 */
package app.policy;

import android.content.DialogInterface;

import com.dorrabex.dpc.AdultActivity;

import java.util.ArrayList;

public final class AdultDialogListener implements DialogInterface.OnClickListener {
    public final int id;
    public final ArrayList apps;
    public final PolicyParser state;
    public final AdultActivity activity;

    /**
     * This constructor always sets id 1, so its instances always reach onNoNightAppsChosen.
     */
    public AdultDialogListener(ArrayList apps, PolicyParser state, AdultActivity adultActivity) {
        this.id = 1;
        this.apps = apps;
        this.state = state;
        this.activity = adultActivity;
    }

    /**
     * Takes the id explicitly. Id 0 selects onNightAppToAllowChosen, and any value other than 0 or 1
     * selects onAppToBlockChosen.
     */
    public AdultDialogListener(ArrayList apps, AdultActivity adultActivity, PolicyParser state, int id) {
        this.id = id;
        this.apps = apps;
        this.activity = adultActivity;
        this.state = state;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (id) {
            case 0:
                // Arguments follow the handler's order: index first, then parser, dialog, activity
                // and app list.
                AdultActivity.onNightAppToAllowChosen(which, this.state, dialog, this.activity, this.apps);
                break;
            case 1:
                AdultActivity.onNoNightAppsChosen(which, this.state, dialog, this.activity, this.apps);
                break;
            default:
                AdultActivity.onAppToBlockChosen(which, this.state, dialog, this.activity, this.apps);
                break;
        }
    }
}
