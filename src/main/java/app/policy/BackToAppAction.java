/*
 * The "Back to the app" action of the take-control screen: returns to the status screen.
 */
package app.policy;

import com.dorrabex.dpc.TakeControlActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BackToAppAction implements Function0<Unit> {
    public final TakeControlActivity activity;
    public final int kind;

    public BackToAppAction(TakeControlActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        activity.statusScreen();
        return Unit.INSTANCE;
    }
}
