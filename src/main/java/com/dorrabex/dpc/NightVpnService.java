/*
 * Runs a local VPN whose mode is read from device-protected preferences at each start. In cut mode
 * every route goes into a tunnel with no engine behind it, so only apps kept out of the VPN reach
 * the network. In filter mode a Transport engine with its own thread handles tunnel traffic,
 * and the VPN advertises a local DNS address. onStartCommand calls start only while no tunnel is
 * held, and onRevoke and onDestroy call shutDown, which stops the engine thread, closes its
 * sessions and selector, and releases the tunnel. The static running field exposes the live
 * engine, while tunnel, reader and filterEngine record what shutDown must release.
 */
package com.dorrabex.dpc;

import app.constraint.controllers.DeferredAction;
import app.constraint.state.MultiTaskRunner;
import app.policy.ApiHelpers;
import app.policy.DnsRelaySession;
import app.policy.SocketProtector;
import app.policy.Transport;
import app.policy.TunnelSession;
import app.work.impl.DispatchLambda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import kotlin.concurrent.ThreadsKt;
import kotlin.text.StringsKt;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Local VPN with two modes. "cut" routes everything into a tunnel that goes nowhere,
 * except for this app and the apps allowed at night. "filter" runs the full filter
 * engine on the tunnel with a local DNS server.
 */
public final class NightVpnService extends VpnService
{
    private static final String TAG = "DorraBex";

    private static final int MTU = 1500;
    private static final String OWN_V4 = "10.111.0.1";
    private static final String OWN_V6 = "fd00:111::1";
    /**
     * Advertised to apps as their DNS server, in filter mode only.
     */
    public  static final String DNS_V4 = "10.111.0.53";

    /** The running filter engine, or null when the filter is not running. */
    public static volatile Transport running;

    /**
     * Set only after establish succeeds and cleared in shutDown; onStartCommand uses it to skip a
     * second start.
     */
    private volatile ParcelFileDescriptor tunnel;
    private volatile Thread reader;
    /** The filter engine this service started, if any. */
    private volatile Transport filterEngine;

    /** Tears the tunnel down. Idempotent, and safe from the worker thread. */
    private void shutDown() {
        // The reader thread is interrupted first, and its reference is dropped so a later call
        // finds nothing to stop.
        Thread readerThread = reader;
        if (readerThread != null) readerThread.interrupt();
        reader = null;
        Transport engine = filterEngine;
        if (engine != null) {
            // Clearing the flag and waking the selector let the engine thread leave a blocked
            // select; the join waits at most 2000 ms, and an interrupt during it is rethrown
            // unchecked through sneakyThrow.
            engine.running = false;
            try { engine.selector.wakeup(); } catch (Throwable ignore) {}
            Thread engineThread = engine.callback;
            if (engineThread != null) {
                try { engineThread.join(2000); } catch (InterruptedException e) { throw sneakyThrow(e); }
            }
            // Sessions are closed from copies of the map values, so closing never iterates the
            // live maps.
            for (TunnelSession s : new ArrayList<>(engine.tcpSessions.values())) s.close();
            for (DnsRelaySession s : new ArrayList<>(engine.udpSessions.values())) s.close();
            engine.tcpSessions.clear();
            engine.udpSessions.clear();
            try { engine.selector.close(); } catch (Throwable ignore) {}
        }
        // The static is cleared only if it still points at this service's engine, so an engine
        // published by another start is left in place.
        if (running == filterEngine) running = null;
        filterEngine = null;
        try { ParcelFileDescriptor fd = tunnel; if (fd != null) fd.close(); }
        catch (Throwable ignore) {}
        tunnel = null;
    }

    /** Builds and raises the tunnel, reading the settings fresh each time. */
    private void start() {
        SharedPreferences prefs = createDeviceProtectedStorageContext()
                .getSharedPreferences("dorrabex", MODE_PRIVATE);
        String mode = prefs.getString("vpn_mode", "cut");
        // Any stored value other than "filter", including none, selects cut mode.
        boolean filter = (mode != null ? mode : "cut").equals("filter");
        Builder builder = new Builder()
                .setSession(filter ? "SightLock filter" : "SightLock internet cut")
                .addAddress(OWN_V4, 32)
                .addAddress(OWN_V6, 128)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .setBlocking(true)
                .setMtu(MTU);
        if (Build.VERSION.SDK_INT >= 29) {
            ApiHelpers.setUnmetered(builder);
        }
        // Null makes the VPN follow the system's default network.
        builder.setUnderlyingNetworks(null);

        String upstream = prefs.getString("vpn_upstream", null);
        List<String> upstreams = new ArrayList<>();
        // Splits on commas with no limit and drops blank entries, so "a,,b" gives [a, b]; with
        // nothing stored or a blank value, the two built-in entries are used.
        for (String s : StringsKt.split(upstream == null || StringsKt.isBlank(upstream) ? "1.1.1.3,1.0.0.3" : upstream,
                new char[]{','}, false, 0)) {
            if (!StringsKt.isBlank(s)) upstreams.add(s);
        }

        // Apps kept out of the tunnel: always this app, plus the night-allowed apps in cut mode.
        Set<String> exempt = new LinkedHashSet<>();
        exempt.add(getPackageName());
        Set<String> none = Collections.emptySet();
        if (filter) {
            try {
                // Only filter mode advertises a DNS server; if the builder refuses it, the refusal
                // is logged and the tunnel is still built.
                builder.addDnsServer(DNS_V4);
            } catch (Throwable e) {
                Log.w(TAG, "SightLock VPN: DNS server 10.111.0.53 refused", e);
            }
        } else {
            Set<String> allowed = prefs.getStringSet("night_allowed", none);
            exempt.addAll(allowed == null ? none : allowed);
        }
        for (String pkg : exempt) {
            try {
                // A package that is not installed throws NameNotFoundException and is skipped, so
                // a stale entry in night_allowed does not stop the VPN.
                builder.addDisallowedApplication(pkg);
            } catch (PackageManager.NameNotFoundException ignore) {}
        }

        ParcelFileDescriptor fd;
        try {
            fd = builder.establish();
        } catch (Exception e) {
            Log.w(TAG, "SightLock VPN: could not start", e);
            fd = null;
        }
        // establish returns null or throws when the VPN cannot be raised; either way the service
        // stops without setting tunnel.
        if (fd == null) {
            stopSelf();
            return;
        }
        tunnel = fd;
        FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
        Transport engine = null;
        if (filter) {
            // The stored sets are copied through LinkedHashSet into lists before the engine
            // receives them.
            Set<String> blocked = prefs.getStringSet("vpn_blocked", none);
            Set<String> names = prefs.getStringSet("vpn_names", none);
            engine = new Transport(new DispatchLambda(out, this),
                    new SocketProtector(this, 0), new SocketProtector(this, 1),
                    new ArrayList<String>(blocked != null ? new LinkedHashSet<String>(blocked) : none),
                    upstreams,
                    new ArrayList<String>(names != null ? new LinkedHashSet<String>(names) : none),
                    prefs.getBoolean("vpn_safesearch", false));
            // The flag is set before the engine thread starts; shutDown clears it and then joins
            // callback.
            engine.running = true;
            engine.callback = ThreadsKt.thread(true, true, null, "dorrabex-full-vpn", -1,
                    new MultiTaskRunner(1, engine));
        }
        filterEngine = engine;
        running = engine;
        // The reader gets the tunnel and the engine, and the engine is null in cut mode.
        reader = ThreadsKt.thread(true, true, null, "dorrabex-vpn", -1, new DeferredAction(fd, engine, 4));
        String status;
        if (filter) {
            status = "SightLock VPN running: full filter";
        } else {
            Set<String> allowed = prefs.getStringSet("night_allowed", none);
            status = "SightLock VPN running: internet cut, " + (allowed == null ? none : allowed).size()
                    + " app(s) keep the internet";
        }
        Log.i(TAG, status);
    }

    /**
     * The system calls onRevoke when the VPN permission is taken away; the tunnel is released and
     * the service stops itself.
     */
    @Override public void onRevoke() { shutDown(); stopSelf(); super.onRevoke(); }

    @Override public void onDestroy() { shutDown(); super.onDestroy(); }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A new start happens only while no tunnel is held, so a changed mode or allow list takes
        // effect only after shutDown.
        if (tunnel == null) start();
        // Come back if the system kills us while the switch is on.
        return START_STICKY;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
