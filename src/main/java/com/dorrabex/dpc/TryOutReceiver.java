/*
 * Reacts to one broadcast action by moving the rest of the work to a background thread: every
 * other action is ignored, and goAsync keeps the broadcast open after onReceive returns so its
 * PendingResult can travel with the scheduled DeferredAction.
 */
package com.dorrabex.dpc;

import app.constraint.controllers.DeferredAction;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class TryOutReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (!Intrinsics.areEqual(intent.getAction(), "com.dorrabex.dpc.END_TRY_OUT")) {
            return;
        }
        final PendingResult pending = goAsync();
        // The application context is captured instead of the receiver's context, because the
        // scheduled action runs after onReceive has returned.
        final Context app = context.getApplicationContext();
        ThreadsKt.thread(true, false, null, "dorrabex-try-out-end", -1, new DeferredAction(app, pending, 11));
    }
}
