/*
 * Forwards a view click to one of six AdultActivity handlers, picked by actionId, passing two
 * stored arguments cast to the types that handler takes.
 */
package app.policy;

public final class AdultActionClickListener implements android.view.View.OnClickListener {
    public final int actionId;
    public final com.dorrabex.dpc.AdultActivity activity;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Shorthand for id 4: site goes in firstArg and stateHolder in secondArg, which case 4 hands
     * back to the handler as state holder, then site.
     */
    public AdultActionClickListener(com.dorrabex.dpc.AdultActivity activity, PolicyParser stateHolder, String site) {
        this.actionId = 4;
        this.activity = activity;
        this.secondArg = stateHolder;
        this.firstArg = site;
    }

    /**
     * The caller must pair firstArg and secondArg with the types its id's case casts them to, or
     * the click throws ClassCastException.
     */
    public AdultActionClickListener(com.dorrabex.dpc.AdultActivity activity, Object firstArg, Object secondArg, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    // Hands the click to the AdultActivity handler chosen by actionId.
    @Override
    public final void onClick(android.view.View view) {
        // Id 5 and every value outside 0 to 4 reach the default, the add-site handler.
        switch (this.actionId) {
            case 0: com.dorrabex.dpc.AdultActivity.onChooseNightAppsTapped(this.activity, (String) this.firstArg, (String) this.secondArg, view); return;
            case 1: com.dorrabex.dpc.AdultActivity.onSignInCodeTapped(this.activity, (String) this.firstArg, (android.widget.EditText) this.secondArg, view); return;
            case 2: com.dorrabex.dpc.AdultActivity.onSignInSubmitted(this.activity, (android.widget.EditText) this.firstArg, (android.widget.EditText) this.secondArg, view); return;
            case 3: com.dorrabex.dpc.AdultActivity.onAuthenticatorTapped(this.activity, (String) this.firstArg, (android.widget.Button) this.secondArg, view); return;
            case 4: com.dorrabex.dpc.AdultActivity.onApprovedSiteTapped(this.activity, (PolicyParser) this.secondArg, (String) this.firstArg, view); return;
            default: com.dorrabex.dpc.AdultActivity.onAddSiteTapped(this.activity, (PolicyParser) this.firstArg, (android.widget.EditText) this.secondArg, view); return;
        }
    }
}
