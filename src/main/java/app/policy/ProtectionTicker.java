/*
 * Repeats every minute: starts a thread under a fixed name running ScreenPrefsTask mode 1, then
 * reposts itself on the service's ticker handler 60000 ms later. The loop keeps going until this
 * runnable is removed from that handler.
 */
package app.policy;

import android.content.Context;

import com.dorrabex.dpc.ProtectionService;

import kotlin.concurrent.ThreadsKt;

public final class ProtectionTicker implements Runnable {
    public final ProtectionService service;

    public ProtectionTicker(ProtectionService protectionService) {
        this.service = protectionService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ProtectionService protectionService = this.service;
        Context applicationContext = protectionService.getApplicationContext();
        ThreadsKt.thread(true, false, null, "dorrabex-night-tick", -1, new ScreenPrefsTask(this, applicationContext, 1));
        // The repost comes last, so if the call above throws, the loop stops.
        protectionService.ticker.postDelayed(this, 60000L);
    }
}
