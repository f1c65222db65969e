/*
 * Found services are added to a list shared with the caller, who waits on the latch and then reads
 * the list. Discovery failing to start also releases the latch, so a waiter is not left blocked on
 * that failure; the list then stays empty. Lost-service and stop callbacks do nothing.
 */
package app.policy;

import kotlin.jvm.internal.Intrinsics;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Collects the services found by network service discovery. With an expected name,
 * only that service is kept and the latch is released once it turns up.
 */
public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {

    public final String expectedName;

    /**
     * The caller owns this list as well, so each add locks on it. Readers should hold the same
     * lock.
     */
    public final ArrayList found;

    public final CountDownLatch latch;

    public ServiceDiscoveryListener(String expectedName, ArrayList found, CountDownLatch latch) {
        this.expectedName = expectedName;
        this.found = found;
        this.latch = latch;
    }


    public final void onDiscoveryStarted(String type) {
        Intrinsics.checkNotNullParameter(type, "type");
    }


    public final void onDiscoveryStopped(String type) {
        Intrinsics.checkNotNullParameter(type, "type");
    }


    public final void onServiceFound(NsdServiceInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        // With a null expectedName every service is kept, and finds never count the latch down.
        // Only a start failure releases it.
        if (expectedName == null || Intrinsics.areEqual(info.getServiceName(), expectedName)) {
            ArrayList list = found;
            synchronized (list) {
                list.add(info);
            }
            if (expectedName != null) {
                // Each matching find counts down once, and the same service may be added more than
                // once. With a latch of 1, the first match releases the waiter.
                latch.countDown();
            }
        }
    }


    public final void onServiceLost(NsdServiceInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
    }


    public final void onStartDiscoveryFailed(String type, int errorCode) {
        Intrinsics.checkNotNullParameter(type, "type");
        Log.w("DorraBex", "Discovery of " + type + " failed to start, error " + errorCode);
        // Counting down here lets a waiter return at once instead of waiting for a service that
        // will never be reported.
        latch.countDown();
    }


    public final void onStopDiscoveryFailed(String type, int errorCode) {
        Intrinsics.checkNotNullParameter(type, "type");
    }
}
