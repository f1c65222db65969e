/*
 * Routes a view click to one of several screen actions, picked by a numeric id fixed at
 * construction. Target and payload are stored untyped. onClick casts them to whatever its chosen
 * branch expects, then either calls an activity's static handler or acts on the views itself.
 */
package app.policy;

public final class ActivityActionClickListener implements android.view.View.OnClickListener {
    /**
     * Values 0 to 6 pick a named case; any other value, negative ones included, runs the
     * report-copy default.
     */
    public final int actionId;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it, so this one field
     * can hold an activity, a button or a text view.
     */
    public final android.view.KeyEvent.Callback target;
    public final Object payload;

    /**
     * Nothing is checked here: a target or payload that does not match actionId's branch throws
     * ClassCastException only when the view is clicked.
     */
    public ActivityActionClickListener(android.view.KeyEvent.Callback target, Object payload, int actionId) {
        this.actionId = actionId;
        this.target = target;
        this.payload = payload;
    }

    // Runs the click action chosen by actionId on target, with payload as its argument.
    @Override
    public final void onClick(android.view.View view) {
        switch (this.actionId) {
            case 0:
                com.dorrabex.dpc.AdultActivity.onAllowNightAppTapped((com.dorrabex.dpc.AdultActivity) this.target, (NightWindow) this.payload, view);
                return;
            case 1:
                com.dorrabex.dpc.AdultActivity.onTabTapped((com.dorrabex.dpc.AdultActivity) this.target, (Tab) this.payload, view);
                return;
            case 2:
                com.dorrabex.dpc.AdultActivity.onHomeTabClick((com.dorrabex.dpc.AdultActivity) this.target, (PolicyParser) this.payload, view);
                return;
            case 3:
                com.dorrabex.dpc.AdultActivity.onLaunchAppClick((com.dorrabex.dpc.AdultActivity) this.target, (android.content.Intent) this.payload, view);
                return;
            case 4:
                com.dorrabex.dpc.AdultActivity.onUpdateWindowTapped((com.dorrabex.dpc.AdultActivity) this.target, (UpdateWindow) this.payload, view);
                return;
            case 5: {
                android.widget.Button button = (android.widget.Button) this.target;
                com.dorrabex.dpc.CreditsActivity credits = (com.dorrabex.dpc.CreditsActivity) this.payload;
                // Disabling the button first stops further taps on it from starting a second
                // counting thread while this one runs.
                button.setEnabled(false);
                button.setText("Counting the list...");
                // Counts on a named background thread.
                kotlin.concurrent.ThreadsKt.thread(true, false, null, "sightlock-credits-count", -1, new app.constraint.controllers.DeferredAction(credits, button, 1));
                return;
            }
            case 6:
                com.dorrabex.dpc.KioskActivity.onKioskActionTapped((com.dorrabex.dpc.KioskActivity) this.target, (android.widget.TextView) this.payload, view);
                return;
            default: {
                android.widget.TextView report = (android.widget.TextView) this.target;
                com.dorrabex.dpc.ScreenFilterTestActivity activity = (com.dorrabex.dpc.ScreenFilterTestActivity) this.payload;
                String text = DebugLog.INSTANCE.recentLinesText();
                report.setText(text);
                // The clipboard copy is skipped when the service lookup yields null, while the
                // report text still appears in the text view.
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.ClipboardManager.class);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("SightLock face blur report", text));
                }
                android.widget.Toast.makeText(activity, "Report copied", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
