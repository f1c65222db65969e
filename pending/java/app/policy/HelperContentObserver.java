/*
 * Reacts to every change notice by handing a NightTickRunnable with index 2 and the stored context
 * to K.f_2.G under a fixed name. The selfChange flag is ignored.
 */
package app.policy;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public final class HelperContentObserver extends ContentObserver {
    public final Context context;

    public HelperContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    @Override // android.database.ContentObserver
    public final void onChange(boolean z) {
        K.f_2.G("dorrabex-helper-check", new NightTickRunnable(this, this.context, 2), 23);
    }
}
