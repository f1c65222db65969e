/*
 * Exercises NightVpnService's packet engine without a real tunnel. The VpnShadows builder records
 * configuration calls and writes the tunnel output to a file, send queues raw IPv4 packets on the
 * running engine, and await scans that file for the replies. DNS queries are built by hand in ask,
 * TCP segments come from ShieldHelpers, and a TLS ClientHello comes from clientHello. The settings
 * sit in the device-protected dorrabex preferences and are written before each start. Tests cover
 * DNS relaying and rewriting in filter mode, the self-check, a reset for a blocked TLS host,
 * resend timing, and cut mode's routes and bypasses.
 */
package com.dorrabex.dpc;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import app.policy.DnsMessage;
import app.policy.ShieldHelpers;
import app.policy.Transport;
import app.policy.TypedText;
import com.dorrabex.standin.DnsServer;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import tryout.policy.TryOutKt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnShadows.Vpn.class, VpnShadows.Builder.class})
public class NightVpnServiceTest {
    // APP is the source address of every injected packet; DNS is the tunnel's own resolver
    // address, which filter mode must give the system.
    static final byte[] APP = {10, 111, 0, 1}, DNS = {10, 111, 0, 53};
    final Application app = RuntimeEnvironment.getApplication();
    // The same preference file and device-protected storage the service reads its vpn_ settings
    // from.
    final SharedPreferences prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", 0);
    ServiceController<NightVpnService> vpn;

    @Before public void settings() {
        // calls is static and collects across tests, so it is emptied first; the cut-mode test
        // compares the whole list.
        VpnShadows.Builder.calls.clear();
        prefs.edit().putString("vpn_mode", "filter").putString("vpn_upstream", "127.0.0.1").putBoolean("vpn_safesearch", true).commit();
    }

    @After public void stop() {
        if (vpn != null) vpn.destroy();
    }

    /** Starts the VPN as the system does once it is the always-on VPN. */
    void start(String mode) {
        // Each start blocks one name and exempts one package; commit writes synchronously, so the
        // values are stored before the service starts.
        prefs.edit().putString("vpn_mode", mode).putStringSet("vpn_names", Collections.singleton("blocked.example"))
                .putStringSet("night_allowed", Collections.singleton("com.example.homework")).commit();
        // No start flags, start id 1.
        vpn = Robolectric.buildService(NightVpnService.class).create().startCommand(0, 1);
    }

    @Test public void filterModeRelaysDnsRewritesSearchAndRefusesBlockedNames() throws Exception {
        try (DnsServer upstream = new DnsServer("127.0.0.1")) {
            upstream.answer("www.example.org", "192.0.2.10");
            upstream.answer("forcesafesearch.google.com", "192.0.2.20");
            start("filter");
            // Filter mode must hand the tunnel its own resolver address.
            assertTrue(VpnShadows.Builder.calls.contains("dns 10.111.0.53"));

            // A plain A query (type 1) is relayed, and the upstream's address comes back as the
            // only answer.
            assertEquals("[1 192.0.2.10]", ask(40001, "www.example.org", 1));
            // With safe search on, the search host is answered with a type-5 alias to its
            // safe-search host plus that host's address, and only the alias is asked upstream.
            assertEquals("[5 forcesafesearch.google.com, 1 192.0.2.20]", ask(40002, "www.google.com", 1));
            // Type 28 asks for IPv6; the upstream has only an IPv4 answer for the alias, so the
            // reply holds the alias alone.
            assertEquals("no IPv6 address: the alias alone", "[5 forcesafesearch.google.com]", ask(40005, "www.google.com", 28));
            // A blocked name, and an HTTPS record query for any name once names are blocked, get an
            // empty local answer and never reach the upstream.
            assertEquals("[]", ask(40003, "www.example.org", 65));
            assertEquals("[]", ask(40004, "www.blocked.example", 1));
            // Only these three forwarded questions reached the upstream, in this order; the search
            // host itself, the type-65 query and the blocked name never did.
            assertEquals(Arrays.asList("www.example.org/1", "forcesafesearch.google.com/1", "forcesafesearch.google.com/28"),
                    upstream.asked());
        }
    }

    @Test public void selfCheckAsksThroughTheRunningFilter() throws Exception {
        try (DnsServer upstream = new DnsServer("127.0.0.1")) {
            // Gives every host the self-check asks about an address; the category test name gets
            // 0.0.0.0.
            for (String safe : new String[] {"forcesafesearch.google.com", "restrict.youtube.com", "strict.bing.com",
                    "safe.duckduckgo.com", "forcesafe.search.brave.com", "www.bbc.co.uk"}) upstream.answer(safe, "192.0.2.30");
            upstream.answer("nudity.testcategory.com", "0.0.0.0");
            // These four names replace the single blocked name that start() writes, so this test
            // starts the service itself.
            prefs.edit().putStringSet("vpn_names", new HashSet<>(Arrays.asList("dns.google", "cloudflare-dns.com",
                    "qwant.com", "startpage.com"))).commit();
            vpn = Robolectric.buildService(NightVpnService.class).create().startCommand(0, 1);
            List<String> failed = new ArrayList<>();
            // Runs the self-check through the live engine; each line is one check with its ok
            // flag, and all ten must pass.
            List<app.policy.Line> lines = TryOutKt.buildSafeSearchChecks(NightVpnService.running);
            for (app.policy.Line line : lines) if (!line.ok) failed.add(line.text);
            assertEquals(10, lines.size());
            assertEquals(Collections.emptyList(), failed);
        }
    }

    @Test public void clientHelloNamingABlockedHostIsReset() throws Exception {
        try (ServerSocket server = new ServerSocket(8443, 5, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            start("filter");
            byte[] dst = {127, 0, 0, 1};
            send(ShieldHelpers.buildTcpSegment(4, APP, dst, 40010, 8443, 1000, 0, 2, 65535, new byte[0], 0, 0, 1460));
            Socket accepted = server.accept();
            // Byte 9 is the IPv4 protocol (6 for TCP) and byte 33 the TCP flags after a 20-byte IP
            // header; 18 is SYN plus ACK.
            byte[] synAck = await(p -> p[9] == 6 && (p[33] & 18) == 18);
            // The mixed case checks that matching against the lower-case blocked name ignores
            // case.
            byte[] hello = clientHello("www.Blocked.example");
            // Sequence 1001 follows the SYN, and the ack is the engine's sequence number (bytes 24
            // to 27) plus one; flags 24 are PSH plus ACK.
            send(ShieldHelpers.buildTcpSegment(4, APP, dst, 40010, 8443, 1001, ShieldHelpers.readUnsignedInt(24, synAck) + 1,
                    24, 65535, hello, 0, hello.length, 0));
            // Flag bit 4 is RST: the engine answers the hello with a reset.
            assertNotNull(await(p -> p[9] == 6 && (p[33] & 4) != 0));
            accepted.setSoTimeout(2000);
            int first;
            // End of stream, or a timeout or error within 2 s, counts as -1, meaning no byte of
            // the hello reached the server.
            try { first = accepted.getInputStream().read(); } catch (java.io.IOException e) { first = -1; }
            assertEquals("the hello never reaches the server", -1, first);
        }
    }

    @Test public void unacknowledgedServerDataIsResentAfterGrowingWaits() throws Exception {
        try (ServerSocket server = new ServerSocket(8444, 5, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            start("filter");
            send(ShieldHelpers.buildTcpSegment(4, APP, new byte[] {127, 0, 0, 1}, 40011, 8444, 1000, 0, 2, 65535, new byte[0], 0, 0, 1460));
            Socket accepted = server.accept();
            await(p -> p[9] == 6 && (p[33] & 18) == 18);
            Thread.sleep(300);
            accepted.getOutputStream().write("hello".getBytes());
            // PSH plus ACK from the engine: it has written the server's five bytes into the
            // tunnel, and the test never acknowledges them.
            await(p -> p[9] == 6 && (p[33] & 24) == 24);
            // The engine's only TCP session; checkTimeouts is given clock values counted from
            // lastActivity, so no real waiting is needed.
            app.policy.TunnelSession session = NightVpnService.running.tcpSessions.values().iterator().next();
            long sent = session.lastActivity;
            // Trace: at +900 ms nothing is resent; by +1500 ms the first wait has run out and one
            // resend is made; at +3000 ms only 1500 ms have passed since that resend, short of the
            // two-second second wait, so retries stays 1.
            session.checkTimeouts(sent + 900);
            assertEquals("the wait starts at the send", 0, session.retries);
            session.checkTimeouts(sent + 1500);
            session.checkTimeouts(sent + 3000);
            assertEquals("the second wait is two seconds from the resend", 1, session.retries);
        }
    }

    @Test public void cutModeTunnelsEveryAppButThisOneAndTheAllowedOnes() {
        start("cut");
        // Cut mode routes all IPv4 and IPv6 traffic into the tunnel and lets only this app and the
        // allowed package bypass it; the order of the calls is checked too.
        assertEquals(Arrays.asList("route 0.0.0.0/0", "route ::/0", "bypass " + app.getPackageName(),
                "bypass com.example.homework"), VpnShadows.Builder.calls);
        // No packet engine runs behind a cut tunnel, so running stays null while the tunnel file
        // still exists.
        assertNull("no filter engine behind the tunnel", NightVpnService.running);
        assertNotNull(VpnShadows.Builder.tunnel);
    }

    /** Puts a DNS query into the tunnel and returns the answers of the reply the tunnel gets. */
    String ask(int port, String name, int type) throws Exception {
        // 12 header bytes, then the encoded name, then 2 bytes each for type and class.
        byte[] q = new byte[16 + DnsMessage.nameLength(name)];
        // The first ID byte is the port's low byte (40001 gives 0x41), so replies can be told
        // apart; the low bit of byte 2 asks for recursion, and byte 5 sets one question.
        q[0] = (byte) port; q[2] = 1; q[5] = 1;
        int o = DnsMessage.writeName(name, 12, q);
        // writeName returns the offset just past the name; only the low bytes of type and class
        // are set, with class 1 meaning internet.
        q[o + 1] = (byte) type; q[o + 3] = 1;
        send(ShieldHelpers.buildUdpPacket(4, APP, DNS, port, 53, q, q.length));
        // The reply is a UDP packet (protocol 17) from port 53 back to the asking port, with
        // source address 10.x.x.53 checked by its first and last bytes.
        byte[] p = await(r -> r[9] == 17 && ShieldHelpers.readShort(22, r) == port && ShieldHelpers.readShort(20, r) == 53
                && r[12] == 10 && r[15] == 53);
        List<String> out = new ArrayList<>();
        for (TypedText t : DnsMessage.parseAnswers(Arrays.copyOfRange(p, 28, p.length))) out.add(t.type + " " + t.text);
        return out.toString();
    }

    /** Hands a packet to the engine the way the tunnel reader does. */
    static void send(byte[] packet) {
        Transport engine = NightVpnService.running;
        // The engine's selector may be blocked waiting on sockets; wakeup makes it take the queued
        // packet at once.
        engine.outgoingPackets.add(packet);
        engine.selector.wakeup();
    }

    /** Waits up to 5 s for a packet the VPN wrote to its tunnel. */
    static byte[] await(java.util.function.Predicate<byte[]> wanted) throws Exception {
        for (int i = 0; i < 250; i++) {
            // The shadow builder's tunnel file holds every packet the VPN wrote, back to back, and
            // each round rereads it whole.
            byte[] all = Files.readAllBytes(VpnShadows.Builder.tunnel.toPath());
            // Steps through the file by each header's IPv4 total length in bytes 2 and 3, and
            // stops when fewer than 20 bytes remain.
            for (int o = 0; o + 20 <= all.length; o += ShieldHelpers.readShort(o + 2, all)) {
                byte[] p = Arrays.copyOfRange(all, o, o + ShieldHelpers.readShort(o + 2, all));
                if (wanted.test(p)) return p;
            }
            // 250 rounds of 20 ms make up the 5 s limit.
            Thread.sleep(20);
        }
        fail("no such packet in the tunnel");
        return null;
    }

    static byte[] clientHello(String host) {
        byte[] name = host.getBytes();
        int n = name.length;
        ByteArrayOutputStream hs = new ByteArrayOutputStream();
        hs.write(3); hs.write(3); hs.write(new byte[33], 0, 33); // version, random, empty session id
        hs.write(new byte[] {0, 2, 0x13, 1, 1, 0}, 0, 6); // one cipher suite, null compression
        // One server-name extension: the lengths n+9, n+5 and n+3 each count the bytes after them,
        // type 0 marks a host name and n is its length; for the 19-byte host above they are 28, 24
        // and 22.
        hs.write(new byte[] {0, (byte) (n + 9), 0, 0, 0, (byte) (n + 5), 0, (byte) (n + 3), 0, 0, (byte) n}, 0, 11);
        hs.write(name, 0, n);
        byte[] body = hs.toByteArray();
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        // A handshake record (type 22) around a ClientHello (type 1); the body is 52+n bytes and
        // the record length is body+4, so 75 for a 19-byte host, and since every length is one
        // byte, hosts over 199 bytes do not fit.
        rec.write(new byte[] {22, 3, 1, 0, (byte) (body.length + 4), 1, 0, 0, (byte) body.length}, 0, 9);
        rec.write(body, 0, body.length);
        return rec.toByteArray();
    }
}
