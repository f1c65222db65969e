/*
 * Reacts to every change notice by starting a thread under a fixed name that runs ScreenPrefsTask
 * mode 2 with the stored context. The selfChange flag is ignored.
 */
package app.policy;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import kotlin.concurrent.ThreadsKt;

public final class HelperContentObserver extends ContentObserver {
    public final Context context;

    public HelperContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    @Override // android.database.ContentObserver
    public final void onChange(boolean selfChange) {
        ThreadsKt.thread(true, false, null, "dorrabex-helper-check", -1, new ScreenPrefsTask(this, this.context, 2));
    }
}
