/*
 * Executor whose behaviour is fixed by kind. It posts to the main-thread Handler of a
 * WorkManagerTaskExecutor, or posts to a Handler.
 */
package execution;

import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class SwitchExecutor implements Executor {
    public final int kind;
    public final Object target;

    public SwitchExecutor(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Runs tasks on the main looper.
    public SwitchExecutor() {
        kind = 3;
        target = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void execute(Runnable runnable) {
        // kind tells what target is and how it runs the task.
        switch (kind) {
            case 0:
            ((WorkManagerTaskExecutor)target).getMainThreadExecutor().execute(runnable);
            return;
            case 2:
            ((Handler)target).post(runnable);
            return;
            default:
            ((Handler)target).post(runnable);
        }
    }
}
