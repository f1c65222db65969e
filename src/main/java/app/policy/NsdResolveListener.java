/*
 * Resolves a network service and publishes its address through a shared AtomicReference and
 * CountDownLatch that the creator also holds. Both callbacks count the latch down, so a thread
 * waiting on it is released whether resolution succeeds or fails. Only a success with a usable
 * host address and a positive port stores the (host address, port) Pair.
 */
package app.policy;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class NsdResolveListener implements NsdManager.ResolveListener {

    public final AtomicReference result;

    public final CountDownLatch latch;

    public NsdResolveListener(AtomicReference result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    @Override // android.net.nsd.NsdManager.ResolveListener
    public final void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "failed");
        Log.w("DorraBex", "Could not resolve " + nsdServiceInfo.getServiceName() + ", error " + errorCode);
        // Leaves result untouched, so a waiter that wakes up sees whatever value it held before.
        this.latch.countDown();
    }

    @Override // android.net.nsd.NsdManager.ResolveListener
    public final void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "resolved");
        InetAddress host = nsdServiceInfo.getHost();
        String hostAddress = host != null ? host.getHostAddress() : null;
        // A missing host or a port of zero or below is treated like a failure: nothing is stored,
        // but the latch is still released.
        if (hostAddress != null && nsdServiceInfo.getPort() > 0) {
            this.result.set(new Pair(hostAddress, Integer.valueOf(nsdServiceInfo.getPort())));
        }
        this.latch.countDown();
    }
}
