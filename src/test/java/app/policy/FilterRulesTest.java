/*
 * Robolectric tests for the filtering helpers. Transport.matchesBlockedDomain is checked on name
 * matching, and the Transport constructor on how it cleans the excluded subnets, upstream servers
 * and blocked names it is given. DnsMessage is checked on how it writes a name as length-prefixed
 * labels and on how it reads the answer records of a hand-built reply that uses compression
 * pointers.
 */
package app.policy;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {
    @Test public void blockedNameMatchesItselfAndItsSubdomainsOnly() {
        List<String> blocked = Collections.singletonList("blocked.example");
        assertTrue(Transport.matchesBlockedDomain("blocked.example", blocked));
        assertTrue(Transport.matchesBlockedDomain("WWW.Blocked.Example.", blocked));
        assertFalse(Transport.matchesBlockedDomain("notblocked.example", blocked));
        // The blocked name has to match whole labels at the end of the host: "blocked.example.org"
        // only contains it.
        assertFalse(Transport.matchesBlockedDomain("blocked.example.org", blocked));
        // The asserted messages state the rule: hosts like "doh." and "dns." are blocked while any
        // list is set, and are let through when the list is empty.
        assertTrue("DNS-over-HTTPS hosts on no list", Transport.matchesBlockedDomain("doh.anywhere.net", blocked));
        assertTrue(Transport.matchesBlockedDomain("dns.anywhere.net", blocked));
        assertFalse("no list, no blocking", Transport.matchesBlockedDomain("doh.anywhere.net", Collections.emptyList()));
    }

    @Test public void settingsAreNormalisedOnceAndSubnetsExcluded() {
        Transport t = new Transport(null, null, null, Arrays.asList("10.9.1.7/16", "bad.example/8", "10.0.0.0/0"),
                Arrays.asList("192.0.2.53", "dns.example"), Arrays.asList("Blocked.Example.", ".", ""), false);
        assertEquals(Collections.singletonList("blocked.example"), t.blockedDomains);
        assertEquals("host names are never resolved for upstreams", 1, t.upstreamServers.size());
        assertTrue(t.isExcludedAddress(80, new byte[] {10, 9, (byte) 200, 1}));
        assertFalse(t.isExcludedAddress(80, new byte[] {10, 10, 0, 1}));
        assertTrue("DNS over TLS elsewhere", t.isExcludedAddress(853, new byte[] {8, 8, 8, 8}));
        assertFalse(t.isExcludedAddress(853, new byte[] {(byte) 192, 0, 2, 53}));
    }

    @Test public void dnsNamesAreWrittenByLabelAndReadThroughPointers() throws Exception {
        byte[] buf = new byte[DnsMessage.nameLength("www.google.com.")];
        // The 16 bytes are 1+3 for "www", 1+6 for "google", 1+3 for "com" and the closing zero
        // byte.
        assertEquals(16, buf.length);
        assertEquals(16, DnsMessage.writeName("www.google.com.", 0, buf));
        assertEquals("\3www\6google\3com\0", new String(buf, "ISO-8859-1"));
        byte[] skip = new byte[5];
        DnsMessage.writeName("a..b", 0, skip);
        assertArrayEquals("empty labels are skipped", new byte[] {1, 'a', 1, 'b', 0}, skip);

        // Reply to "a.b": one CNAME "c" + pointer to the question name, then an A record by pointer.
        byte[] reply = {0, 1, (byte) 0x81, (byte) 0x80, 0, 1, 0, 2, 0, 0, 0, 0, 1, 'a', 1, 'b', 0, 0, 1, 0, 1,
                (byte) 0xC0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 4, 1, 'c', (byte) 0xC0, 12,
                (byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, (byte) 192, 0, 2, 7};
        // The records come back in reply order, each tagged with its record type: 5 for the CNAME
        // and 1 for the A address.
        assertEquals(Arrays.asList(new TypedText(5, "c.a.b"), new TypedText(1, "192.0.2.7")), DnsMessage.parseAnswers(reply));
    }
}
