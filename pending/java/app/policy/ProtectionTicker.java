/*
 * Repeats every minute: hands a NightTickRunnable with index 1 to K.f_2.G under a fixed name, then
 * reposts itself on the service's ticker handler 60000 ms later. The loop keeps going until this
 * runnable is removed from that handler.
 */
package app.policy;

import android.content.Context;

import com.dorrabex.dpc.ProtectionService;

public final class ProtectionTicker implements Runnable {
    public final ProtectionService service;

    public ProtectionTicker(ProtectionService protectionService) {
        this.service = protectionService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ProtectionService protectionService = this.service;
        Context applicationContext = protectionService.getApplicationContext();
        K.f_2.G("dorrabex-night-tick", new NightTickRunnable(this, applicationContext, 1), 23);
        // The repost comes last, so if the call above throws, the loop stops.
        protectionService.ticker.postDelayed(this, 60000L);
    }
}
