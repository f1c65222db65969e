/*
 * Takes the code typed into the pairing notification and pairs with it off the main thread;
 * goAsync keeps the broadcast open until BackgroundTask kind 3 finishes it.
 */
package com.dorrabex.dpc;

import app.policy.BackgroundTask;
import app.work.impl.PairingNotice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

public final class PairingCodeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence code = results != null ? results.getCharSequence(PairingNotice.KEY_CODE) : null;
        if (code == null) {
            return;
        }
        final PendingResult pending = goAsync();
        final BackgroundTask task = new BackgroundTask(context.getApplicationContext(), code.toString(), pending, 3);
        new Thread(task::invoke, "dorrabex-pairing-code").start();
    }
}
