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
    public final int $r8$classId;
    public final ArrayList $apps;
    public final PolicyParser $d;
    public final AdultActivity this$0;

    /**
     * This constructor always sets id 1, so its instances always reach chooseNightApps.
     */
    public AdultDialogListener(ArrayList arrayList, PolicyParser policyParser, AdultActivity adultActivity) {
        this.$r8$classId = 1;
        this.$apps = arrayList;
        this.$d = policyParser;
        this.this$0 = adultActivity;
    }

    /**
     * Takes the id explicitly. Id 0 selects chooseNightAppToAllow, and any value other than 0 or 1
     * selects chooseAppsToBlock.
     */
    public AdultDialogListener(ArrayList arrayList, AdultActivity adultActivity, PolicyParser policyParser, int id) {
        this.$r8$classId = id;
        this.$apps = arrayList;
        this.this$0 = adultActivity;
        this.$d = policyParser;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch ($r8$classId) {
            case 0:
                // Arguments follow the handler's order: index first, then parser, dialog, activity
                // and app list.
                AdultActivity.onNightAppToAllowChosen(i, this.$d, dialogInterface, this.this$0, this.$apps);
                break;
            case 1:
                AdultActivity.onNoNightAppsChosen(i, this.$d, dialogInterface, this.this$0, this.$apps);
                break;
            default:
                AdultActivity.onAppToBlockChosen(i, this.$d, dialogInterface, this.this$0, this.$apps);
                break;
        }
    }
}
