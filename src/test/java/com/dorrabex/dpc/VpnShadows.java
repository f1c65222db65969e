/*
 * Robolectric shadows for the device owner's VPN and DNS calls and for the VpnService builder.
 * Each stores what the app asked for in public fields that tests read. Dpm keeps the latest
 * always-on package, lockdown flag, allowlist and Private DNS setting. Builder logs route, DNS and
 * bypass calls as strings. Builder's fields are static, so they last across tests until something
 * resets them.
 */
package com.dorrabex.dpc;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowVpnService;

/** What Robolectric does not model: the always-on VPN and Private DNS of a device owner, and a VPN tunnel. */
public final class VpnShadows {
    @Implements(value = DevicePolicyManager.class, isInAndroidSdk = false)
    public static class Dpm extends ShadowDevicePolicyManager {
        /**
         * Latest values set; vpnCalls counts every set call, including the three-argument form.
         */
        public String vpnPackage;
        public boolean lockdown;
        public Set<String> allowlist;
        public int vpnCalls;
        public String privateDns;

        @Implementation protected void setAlwaysOnVpnPackage(ComponentName a, String p, boolean l, Set<String> al) {
            vpnPackage = p; lockdown = l; allowlist = al; vpnCalls++;
        }
        /**
         * The three-argument form forwards with a null allowlist, so it also counts once.
         */
        @Implementation protected void setAlwaysOnVpnPackage(ComponentName a, String p, boolean l) {
            setAlwaysOnVpnPackage(a, p, l, null);
        }
        /**
         * Gives back whatever the last set stored, or null before any set.
         */
        @Implementation protected String getAlwaysOnVpnPackage(ComponentName a) { return vpnPackage; }
        /**
         * Always reports success and stores the host as given.
         */
        @Implementation protected int setGlobalPrivateDnsModeSpecifiedHost(ComponentName a, String host) {
            privateDns = host; return DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR;
        }
        @Implementation protected int setGlobalPrivateDnsModeOpportunistic(ComponentName a) {
            // "automatic" records opportunistic mode in privateDns.
            privateDns = "automatic"; return DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR;
        }
    }

    @Implements(VpnService.class)
    public static class Vpn extends ShadowVpnService {
        /**
         * Reports every socket as protected.
         */
        @Implementation protected boolean protect(DatagramSocket s) { return true; }
    }

    /** Records the tunnel's recipe; establish() hands out a file that collects what the VPN writes to the tunnel. */
    @Implements(VpnService.Builder.class)
    public static class Builder {
        /**
         * Entries look like "route <address>/<prefix>", "dns <address>" or "bypass <package>".
         */
        public static List<String> calls = new ArrayList<>();
        public static File tunnel;
        /**
         * The builder being shadowed; each method returns it so the app's chained calls keep
         * working.
         */
        @RealObject VpnService.Builder real;

        /**
         * Addresses are accepted but not recorded.
         */
        @Implementation protected VpnService.Builder addAddress(String a, int p) { return real; }
        @Implementation protected VpnService.Builder addRoute(String a, int p) { calls.add("route " + a + "/" + p); return real; }
        @Implementation protected VpnService.Builder addDnsServer(String a) { calls.add("dns " + a); return real; }
        @Implementation protected VpnService.Builder addDisallowedApplication(String a) { calls.add("bypass " + a); return real; }
        @Implementation protected ParcelFileDescriptor establish() throws IOException {
            // A new temp file for each call, replacing tunnel; it is removed when the JVM exits
            // and opened read-write.
            tunnel = File.createTempFile("tun", ".bin");
            tunnel.deleteOnExit();
            return ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}
