/*
 * Executor whose behaviour is fixed by kind. It posts to a Handler held inside a K.n_2, wraps the
 * task in a UiNoticeRunnable before handing it to an ExecutorService, or posts to an f_2.
 */
package execution;

import app.work.impl.UiNoticeRunnable;

import K.n_2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import s0.f_2;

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
        target = new f_2(Looper.getMainLooper());
    }

    @Override
    public final void execute(Runnable runnable) {
        // kind tells what target is and how it runs the task.
        switch (kind) {
            case 0:
            ((Handler)((n_2)target).c).post(runnable);
            return;
            case 1:
            runnable = new UiNoticeRunnable(1, runnable);
            ((ExecutorService)target).execute(runnable);
            return;
            case 2:
            ((f_2)target).post(runnable);
            return;
            default:
            ((f_2)target).post(runnable);
        }
    }
}
