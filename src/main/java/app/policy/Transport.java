/*
 * Filters and relays the traffic of a packet tunnel. handlePacket parses each raw IP packet,
 * relays UDP flows through DnsRelaySession objects and TCP flows through TunnelSession objects,
 * and answers refused flows locally with DNS replies or TCP resets. The constructor normalizes the
 * blocked subnets, upstream DNS servers and blocked domain names once; isExcludedAddress, the DNS
 * question parser and the TLS server-name check read those lists on every packet. Replies for the
 * tunnel go through deliverPacket to responseWriter, except answers to sendDirectQuery, which
 * reach the waiting caller through pendingResponses. The session maps are plain HashMaps, while
 * outgoingPackets and pendingResponses are concurrent structures that sendDirectQuery uses from
 * its caller's thread.
 */
package app.policy;

import app.work.impl.DispatchLambda;
import inspect.SniffResult;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class Transport {

    /**
     * Source address of queries built by sendDirectQuery. deliverPacket matches IPv4 destinations
     * against these four bytes to spot the answers.
     */
    public static final byte[] localAddress = {10, 111, 0, -6};
    /**
     * Destination of direct queries, always on port 53. Because it is not an upstream server, the
     * UDP path relays such a query to a configured upstream like any tunnelled DNS query.
     */
    public static final byte[] remoteAddress = {10, 111, 0, 53};
    public static final byte[] emptyBytes = new byte[0];
    /**
     * Accepts only hex digits, colons and dots, so only literal-looking strings reach
     * InetAddress.getByName and no host name lookup is started for a configured entry.
     */
    public static final Regex ipLiteralPattern = new Regex("^[0-9a-fA-F:.]+$");

    public final Selector selector;
    public final SocketProtector socketProtector;
    public final SocketProtector datagramProtector;
    public final DispatchLambda responseWriter;
    /**
     * Raw IP packets queued by sendDirectQuery; the selector is woken after each add so a blocked
     * select returns.
     */
    public final ConcurrentLinkedQueue outgoingPackets;
    /**
     * Maps a direct query's UDP source port to the one-slot queue its caller waits on. Entries
     * live only for the duration of one sendDirectQuery call.
     */
    public final ConcurrentHashMap pendingResponses;
    public final SecureRandom random;
    public final Function1 logger;
    public final boolean safeSearchEnabled;
    public volatile boolean running;
    public Thread callback;
    /**
     * Holds Pair(byte[] network, Integer prefix) entries whose host bits are already zeroed, so
     * isExcludedAddress can compare masked bytes directly.
     */
    public final ArrayList blockedSubnets;
    public final ArrayList upstreamServers;
    /**
     * Raw address bytes of upstreamServers in the same order. Used for the exact-match check on
     * port 853.
     */
    public final ArrayList upstreamServerBytes;
    /**
     * Lower-case names with trailing dots removed and empty entries dropped. An empty list turns
     * off HTTPS/SVCB answering and TLS name inspection.
     */
    public final ArrayList blockedDomains;
    /**
     * TCP destination ports whose ClientHello is inspected for a server name.
     */
    public final Set tlsPorts;
    /**
     * Keyed by buildSessionKey. Capped at 4096 entries when new SYNs arrive.
     */
    public final HashMap<String, TunnelSession> tcpSessions;
    /**
     * Keyed by buildSessionKey. Capped at 1024 by evicting the least recently active session.
     */
    public final HashMap<String, DnsRelaySession> udpSessions;

    /**
     * Opening the selector is the only failing step that escapes. Malformed subnet, server or
     * domain entries are dropped rather than raised, so the transport always starts with whatever
     * entries could be parsed.
     */
    public Transport(DispatchLambda responseWriter,
                   SocketProtector socketProtector,
                   SocketProtector datagramProtector,
                   List blockedSubnets,
                   List upstreamServers,
                   List blockedDomains,
                   boolean safeSearchEnabled) {
        Function1 logger = FormatterFunction.logFullVpn;
        Set tlsPorts = SetsKt.setOf(new Integer[]{443, 8443});

        this.socketProtector = socketProtector;
        this.datagramProtector = datagramProtector;
        this.safeSearchEnabled = safeSearchEnabled;
        this.tlsPorts = tlsPorts;
        this.logger = logger;
        Selector s;
        try {
            s = Selector.open();
        } catch (IOException e) {
            // Selector.open throws the checked IOException; sneakyThrow rethrows it unchanged
            // without a throws clause, and the leading throw tells the compiler this branch ends.
            throw sneakyThrow(e);
        }
        Intrinsics.checkNotNullExpressionValue(s, "open(...)");
        this.selector = s;
        this.outgoingPackets = new ConcurrentLinkedQueue();
        this.random = new SecureRandom();
        this.responseWriter = responseWriter;
        this.pendingResponses = new ConcurrentHashMap();

        // Each entry is an address literal with an optional "/prefix"; unparsable entries are skipped
        ArrayList subnets = new ArrayList();
        for (Object cidr : blockedSubnets) {
            Object result = null;
            try {
                String text = StringsKt.trim(
                                ((String) cidr)).toString();
                char[] slash = {'/'};
                List pieces = StringsKt.split(
                        text, slash, false, 0);

                CharSequence input = (CharSequence) pieces.get(0);
                Pattern literalPattern = Pattern.compile("^[0-9a-fA-F:.]+$");
                Intrinsics.checkNotNullExpressionValue(literalPattern, "compile(...)");
                Intrinsics.checkNotNullParameter(input, "input");
                boolean isLiteral = literalPattern.matcher(input).matches();

                if (isLiteral) {
                    InetAddress network = InetAddress.getByName((String) pieces.get(0));
                    // Either 32 for IPv4 or 128 for IPv6. It is the default prefix when no "/n" is
                    // given, so a bare address blocks exactly that host.
                    int max = network.getAddress().length * 8;
                    int prefix = pieces.size() > 1 ? Integer.parseInt((String) pieces.get(1)) : max;
                    // A prefix of 0 or above the family width leaves result null and the entry is
                    // skipped. A non-numeric prefix makes parseInt throw, which also ends up as a
                    // skipped entry.
                    if (1 <= prefix && prefix <= max) {

                        byte[] bytes = network.getAddress();
                        Intrinsics.checkNotNullExpressionValue(bytes, "getAddress(...)");
                        // The mask is applied to a copy, and the masked bytes become a new
                        // InetAddress.
                        byte[] masked = Arrays.copyOf(bytes, bytes.length);
                        Intrinsics.checkNotNullExpressionValue(masked, "copyOf(...)");
                        for (int i = 0; i < masked.length; i++) {
                            int shift = prefix - (i * 8);
                            int bitCount = RangesKt.coerceIn(shift, 0, 8);
                            // With bitCount 0 the shift yields 0xFF00, whose low byte is zero, so
                            // bytes past the prefix are cleared entirely.
                            masked[i] = (byte) (masked[i] & (255 << (8 - bitCount)));
                        }
                        result = new Pair(InetAddress.getByAddress(masked), Integer.valueOf(prefix));
                    }
                }
            } catch (Throwable th) {
                // Unknown hosts, bad prefixes and any other exception become a Failure, which is
                // then treated as "no entry".
                result = ResultKt.createFailure(th);
            }
            if (result instanceof Result.Failure) {
                result = null;
            }
            if (result != null) {
                subnets.add(result);
            }
        }
        // Only the raw bytes and prefix are kept, which is the form isExcludedAddress compares
        // against.
        ArrayList subnetBytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(subnets, 10));
        Iterator subnetIterator = subnets.iterator();
        while (subnetIterator.hasNext()) {
            Pair subnet = (Pair) subnetIterator.next();
            byte[] byteArray = ((InetAddress) subnet.getFirst()).getAddress();
            subnetBytes.add(new Pair(byteArray, subnet.getSecond()));
        }
        this.blockedSubnets = subnetBytes;
        ArrayList servers = new ArrayList();
        // Only IP-literal strings survive. A host name entry leaves address null and is dropped, so
        // no resolution is ever needed to reach an upstream.
        for (Object entry : upstreamServers) {
            String server = (String) entry;
            Object result;
            Object address = null;
            try {

                Intrinsics.checkNotNullParameter(server, "input");
                boolean isLiteral = ipLiteralPattern.matches(server);

                if (isLiteral) {
                    address = InetAddress.getByName(server);
                }

                result = address;
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            if (result instanceof Result.Failure) {
                result = null;
            }
            InetAddress inetAddress = (InetAddress) result;
            if (inetAddress != null) {
                servers.add(inetAddress);
            }
        }
        this.upstreamServers = servers;
        ArrayList serverBytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(servers, 10));
        Iterator serverIterator = servers.iterator();
        while (serverIterator.hasNext()) {
            byte[] address = ((InetAddress) serverIterator.next()).getAddress();
            Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
            serverBytes.add(address);
        }
        this.upstreamServerBytes = serverBytes;
        // Example: "Example.COM." becomes "example.com", while "." becomes "" and is removed by
        // the filter below.
        ArrayList lowered = new ArrayList(CollectionsKt.collectionSizeOrDefault(blockedDomains, 10));
        for (Object d : blockedDomains) {
            String tailCut = StringsKt.trimEnd((String) d, '.');
            String lower = tailCut.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
            lowered.add(lower);
        }
        ArrayList domains = new ArrayList();
        Iterator domainIterator = lowered.iterator();
        while (domainIterator.hasNext()) {
            Object next = domainIterator.next();
            String domain = (String) next;
            if (domain.length() > 0) {
                domains.add(next);
            }
        }
        this.blockedDomains = domains;
        this.tcpSessions = new HashMap();
        this.udpSessions = new HashMap();
    }

    /**
     * Builds a key from IP version, both addresses and both ports, e.g. "4|…|51000|…|443". The
     * protocol is not part of it, because TCP and UDP sessions live in separate maps.
     */
    public static String buildSessionKey(IpPacket packet) throws IOException {
        String srcAddr = ArraysKt.joinToString(packet.sourceAddress, ".", "", "", -1, "...", null);
        String dstAddr = ArraysKt.joinToString(packet.destAddress, ".", "", "", -1, "...", null);
        return packet.ipVersion + "|" + srcAddr + "|" + packet.sourcePort + "|" + dstAddr + "|" + packet.destPort;
    }

    /**
     * Sends an A query for name through the tunnel's own relay path and blocks for at most 3000
     * ms. It returns the raw DNS reply payload, or null on timeout. Must not be called on the
     * thread that processes packets, since that thread delivers the reply.
     */
    public static byte[] sendDirectQuery(Transport transport, String name) throws InterruptedException {
        ArrayBlockingQueue queue = new ArrayBlockingQueue(1);
        int srcPort;
        // Source ports are drawn from 40000..59999 until putIfAbsent claims a free one, so
        // concurrent callers never share a reply queue.
        do {
            srcPort = 40000 + transport.random.nextInt(20000);
        } while (transport.pendingResponses.putIfAbsent(Integer.valueOf(srcPort), queue) != null);
        try {
            int txId = transport.random.nextInt(65536);
            // The 16 fixed bytes are the 12-byte DNS header plus 2 bytes each for question type
            // and class.
            int totalLen = 16 + DnsMessage.nameLength(name);
            byte[] buffer = new byte[totalLen];
            buffer[0] = (byte) (txId >> 8);
            buffer[1] = (byte) txId;
            // Flags 0x0100 request recursion. Byte 5 sets the question count to 1, and the other
            // counts stay zero from array initialization.
            buffer[2] = 1;
            buffer[3] = 0;
            buffer[5] = 1;
            int offset = DnsMessage.writeName(name, 12, buffer);
            // Question type 1 (A) and class 1 (IN) follow the encoded name at the offset writeName
            // returns.
            buffer[offset] = 0;
            buffer[offset + 1] = 1;
            buffer[offset + 2] = 0;
            buffer[offset + 3] = 1;
            byte[] packet = ShieldHelpers.buildUdpPacket(4, localAddress, remoteAddress, srcPort, 53, buffer, totalLen);
            transport.outgoingPackets.add(packet);
            transport.selector.wakeup();
            // Null when no answer arrived in time. deliverPacket offers the payload into this
            // queue.
            return (byte[]) queue.poll(3000L, TimeUnit.MILLISECONDS);
        } finally {
            // Runs on success, timeout and interrupt alike, so the port can be reused and late
            // answers find no queue.
            transport.pendingResponses.remove(Integer.valueOf(srcPort));
        }
    }

    /**
     * Dispatches one packet read from the tunnel. TCP headers are decoded into a TcpHeader
     * first; UDP is handled completely inside its branch; other protocols and malformed TCP
     * headers are dropped silently.
     */
    public final void handlePacket(byte[] rawBytes) throws IOException {
        TcpHeader tcpHeader;
        IpPacket ipPacket = ShieldHelpers.parseIpPacket(rawBytes.length, rawBytes);
        if (ipPacket == null) {
            return;
        }
        int destPort = ipPacket.destPort;
        int protocol = ipPacket.protocol;
        byte[] destAddr = ipPacket.destAddress;
        byte[] srcAddr = ipPacket.sourceAddress;
        byte[] data = ipPacket.data;
        if (protocol == 6) {
            int transportOff = ipPacket.headerLength;
            // At least the fixed 20-byte TCP header must be present before flags and offsets are
            // read.
            if (ipPacket.length >= transportOff + 20) {
                // Data offset is the high nibble of byte 12 counted in 32-bit words; for example,
                // 0x80 gives 8 × 4 = 32 header bytes.
                int tcpHdrLen = ((data[transportOff + 12] >> 4) & 15) * 4;
                if (tcpHdrLen >= 20) {
                    if (tcpHdrLen + transportOff <= ipPacket.length) {
                        // For IPv4 the total length at byte 2 includes the header. For IPv6 the
                        // payload length at byte 4 excludes the 40-byte fixed header, so 40 is
                        // added. Either is capped by the bytes actually received.
                        int dataEnd = ipPacket.ipVersion == 4 ? Math.min(ipPacket.length, ShieldHelpers.readShort(2, data)) : Math.min(ipPacket.length, 40 + ShieldHelpers.readShort(4, data));
                        int mss = 0;
                        int optOffset = transportOff + 20;
                        int optEnd = transportOff + tcpHdrLen;
                        // Walks the TCP options to pick up the MSS
                        while (true) {
                            // Kind 0 ends the list, kind 1 is a one-byte padding option, and every
                            // other kind carries a length byte. A length below 2 stops the walk so
                            // it cannot loop forever.
                            if (optOffset >= optEnd) {
                                break;
                            }
                            int optType = data[optOffset] & 255;
                            if (optType == 0) {
                                break;
                            }
                            if (optType != 1) {
                                if (optOffset + 1 >= optEnd) {
                                    break;
                                }
                                int optLen = data[optOffset + 1] & 255;
                                if (optLen < 2) {
                                    break;
                                }
                                // Kind 2 with length 4 is the MSS option; for example, bytes 02 04
                                // 05 B4 give 1460. mss stays 0 when the option is absent.
                                if (optType == 2 && optLen == 4) {
                                    mss = ShieldHelpers.readShort(optOffset + 2, data);
                                }
                                optOffset += optLen;
                            } else {
                                optOffset++;
                            }
                        }
                        long seqNum = ShieldHelpers.readUnsignedInt(transportOff + 4, data);
                        long ackNum = ShieldHelpers.readUnsignedInt(transportOff + 8, data);
                        int flagBits = data[transportOff + 13] & 255;
                        int windowSize = ShieldHelpers.readShort(transportOff + 14, data);
                        // The payload starts right after the TCP header. Its length is clamped at
                        // zero so a short IP length cannot produce a negative count.
                        tcpHeader = new TcpHeader(seqNum, ackNum, flagBits, windowSize, tcpHdrLen + transportOff, Math.max(0, dataEnd - (tcpHdrLen + transportOff)), mss);
                    } else {
                        tcpHeader = null;
                    }
                } else {
                    tcpHeader = null;
                }
            } else {
                tcpHeader = null;
            }
        } else if (protocol == 17) {
            byte[] payload = ShieldHelpers.extractUdpPayload(ipPacket);
            // UDP to port 443 is dropped without any reply.
            if (payload == null || destPort == 443) {
                return;
            }
            boolean isDns = destPort == 53;
            // Queries to port 53 skip the subnet check because they are relayed to an upstream
            // server rather than to their original destination.
            if (!isDns && isExcludedAddress(destPort, destAddr)) {
                return;
            }
            String sessionKey = buildSessionKey(ipPacket);
            HashMap udpSessionsMap = udpSessions;
            DnsRelaySession session = (DnsRelaySession) udpSessionsMap.get(sessionKey);
            if (session == null) {
                // Evicts before a new session is created. Ties on lastActivity keep the first
                // session the iteration met.
                if (udpSessionsMap.size() >= 1024) {
                    // Evicts the least recently used session
                    Collection values = udpSessionsMap.values();
                    Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
                    Iterator sessionIterator = values.iterator();
                    Object oldest = null;
                    if (sessionIterator.hasNext()) {
                        Object element = sessionIterator.next();
                        if (sessionIterator.hasNext()) {
                            long minActivity = ((DnsRelaySession) element).lastActivity;
                            do {
                                Object next = sessionIterator.next();
                                long nextActivity = ((DnsRelaySession) next).lastActivity;
                                if (minActivity > nextActivity) {
                                    element = next;
                                    minActivity = nextActivity;
                                }
                            } while (sessionIterator.hasNext());
                        }
                        oldest = element;
                    }
                    DnsRelaySession oldestSession = (DnsRelaySession) oldest;
                    if (oldestSession != null) {
                        // Closing is the only eviction step here; the map itself is not modified
                        // in this method.
                        oldestSession.close();
                    }
                }
                InetAddress upstream = null;
                // DNS goes to the first upstream of the same family as the original destination (4
                // or 16 address bytes), falling back to the first upstream of any family. With no
                // upstreams configured, the query is dropped.
                if (isDns) {
                    Iterator serverIterator = upstreamServers.iterator();
                    while (serverIterator.hasNext()) {
                        InetAddress server = (InetAddress) serverIterator.next();
                        if (server.getAddress().length == destAddr.length) {
                            upstream = server;
                            break;
                        }
                    }
                    if (upstream == null) {
                        upstream = (InetAddress) CollectionsKt.firstOrNull(upstreamServers);
                        if (upstream == null) {
                            return;
                        }
                    }
                } else {
                    upstream = InetAddress.getByAddress(destAddr);
                }
                try {
                    int family = ipPacket.ipVersion;
                    int srcPort = ipPacket.sourcePort;
                    Intrinsics.checkNotNull(upstream);
                    // The final argument is 20000 for DNS flows and 120000 for other UDP flows.
                    session = new DnsRelaySession(this, sessionKey, family, srcAddr, srcPort, destAddr, destPort, upstream,
                            isDns,
                            isDns ? 20000L : 120000L);
                } catch (IOException e) {
                    // If the relay socket cannot be set up, the datagram is dropped and nothing is
                    // recorded, so the next datagram retries.
                    return;
                }
                udpSessionsMap.put(sessionKey, session);
            }
            // Refreshed on every datagram, which feeds the least-recently-used eviction above.
            session.lastActivity = System.currentTimeMillis();
            boolean trackQueries = session.trackQueries;
            DnsQuestion question = null;
            if (trackQueries) {
                // Reads the single question of a standard DNS query
                int payloadLen = payload.length;
                if (payloadLen >= 12) {
                    int flags = ((payload[2] & 255) << 8) | (payload[3] & 255);
                    // Parses only queries (QR bit 0x8000 clear) with opcode 0 (mask 0x7800) and
                    // exactly one question. Anything else is relayed unchanged with no question.
                    if ((32768 & flags) == 0 && (flags & 30720) == 0 && (((payload[4] & 255) << 8) | (payload[5] & 255)) == 1) {
                        StringBuilder stringBuilder = new StringBuilder();
                        int offset = 12;
                        while (offset < payloadLen) {
                            int labelLength = payload[offset] & 255;
                            if (labelLength == 0) {
                                int questionEnd = offset + 5;
                                if (questionEnd <= payloadLen) {
                                    String questionName = stringBuilder.toString();
                                    Intrinsics.checkNotNullExpressionValue(questionName, "toString(...)");
                                    String lowerName = questionName.toLowerCase(Locale.ROOT);
                                    Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
                                    question = new DnsQuestion(lowerName, ((payload[offset + 1] & 255) << 8) | (payload[offset + 2] & 255), ((payload[offset + 3] & 255) << 8) | (payload[offset + 4] & 255), questionEnd);
                                }
                                break;
                            }
                            // A compression pointer or reserved label type stops parsing with no
                            // question, so such queries pass through unexamined.
                            if ((labelLength & 192) != 0) {
                                break;
                            }
                            int labelOffset = offset + 1;
                            // A label running past the payload also leaves question null.
                            if (labelOffset + labelLength > payloadLen) {
                                break;
                            }
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append('.');
                            }
                            stringBuilder.append(new String(payload, labelOffset, labelLength, Charsets.UTF_8));
                            offset = labelOffset + labelLength;
                        }
                    }
                }
            }
            byte[] srcBytes = session.sourceAddress;
            byte[] dstBytes = session.destAddress;
            Transport transport = session.owner;
            // HTTPS (type 65) and SVCB (type 64) queries are answered locally with no address
            // whenever any domain is blocked. Addresses and ports are swapped so the answer
            // appears to come from the server that was queried. A blocked name is refused the same way.
            if (question != null && !transport.blockedDomains.isEmpty() && (question.type == 65 || question.type == 64
                    || matchesBlockedDomain(question.name, transport.blockedDomains))) {
                byte[] blocked = DnsMessage.buildResponse(payload, question, null);
                transport.deliverPacket(ShieldHelpers.buildUdpPacket(session.ipFamily, dstBytes, srcBytes, session.destPort, session.sourcePort, blocked, blocked.length));
                return;
            }
            if (question != null && transport.safeSearchEnabled) {
                String lowerCase = StringsKt.trimEnd(question.name, '.').toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                String domainTrimmed = StringsKt.removePrefix(lowerCase, "www.");
                byte[] safeResponse = DnsMessage.SAFE_DOMAINS.contains(domainTrimmed) ? DnsMessage.SAFE_ADDRESS : null;
                if (safeResponse != null) {
                    byte[] safeAnswer = DnsMessage.buildResponse(payload, question, safeResponse);
                    transport.deliverPacket(ShieldHelpers.buildUdpPacket(session.ipFamily, dstBytes, srcBytes, session.destPort, session.sourcePort, safeAnswer, safeAnswer.length));
                    return;
                }
            }
            byte[] outgoing = payload;
            if (trackQueries && transport.safeSearchEnabled) {
                HashMap pendingQueries = session.pendingQueries;
                // At most 256 rewritten queries are outstanding per session. Beyond that, queries
                // go out unchanged until entries are released.
                if (pendingQueries.size() < 256 && question != null) {
                    int questionType = question.type;
                    // Only A (1) and AAAA (28) queries are rewritten. Other types for the same
                    // names go upstream as asked.
                    if (questionType == 1 || questionType == 28) {
                        String lowerCase = StringsKt.trimEnd(question.name, '.').toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        String rewriteAddress;
                        switch (lowerCase) {
                            case "www.google.com":
                            case "google.com":
                                rewriteAddress = "forcesafesearch.google.com";
                                break;
                            case "www.bing.com":
                            case "bing.com":
                                rewriteAddress = "strict.bing.com";
                                break;
                            case "duckduckgo.com":
                            case "www.duckduckgo.com":
                                rewriteAddress = "safe.duckduckgo.com";
                                break;
                            case "www.youtube.com":
                            case "youtube.com":
                            case "m.youtube.com":
                            case "www.youtube-nocookie.com":
                            case "youtubei.googleapis.com":
                            case "youtube.googleapis.com":
                                rewriteAddress = "restrict.youtube.com";
                                break;
                            case "search.brave.com":
                                rewriteAddress = "forcesafe.search.brave.com";
                                break;
                            default:
                                // Regional Google domains such as google.de or google.co.uk
                                rewriteAddress = null;
                                String domainWithoutPrefix = StringsKt.removePrefix(lowerCase, "www.");
                                if (StringsKt.startsWith(domainWithoutPrefix, "google.", false)) {
                                    String googleTail = StringsKt.removePrefix(domainWithoutPrefix, "google.");
                                    if (googleTail.length() > 0 && googleTail.length() <= 6) {
                                        boolean lettersOnly = true;
                                        for (int c = 0; c < googleTail.length(); c++) {
                                            char ch = googleTail.charAt(c);
                                            if (!Character.isLetter(ch) && ch != '.') {
                                                lettersOnly = false;
                                                break;
                                            }
                                        }
                                        if (lettersOnly) {
                                            rewriteAddress = "forcesafesearch.google.com";
                                        }
                                    }
                                }
                                break;
                        }
                        if (rewriteAddress != null) {
                            // The 16-bit query id ties the upstream reply back to the stored
                            // original, because the rewritten query reuses the same id.
                            int queryId = ((payload[0] & 255) << 8) | (payload[1] & 255);
                            PendingRewrite pendingRewrite = new PendingRewrite(payload, question, rewriteAddress);
                            pendingQueries.put(queryId, pendingRewrite);

                            // Same query id, asking for the safe host instead
                            byte[] rewrittenQuery = new byte[DnsMessage.nameLength(rewriteAddress) + 16];
                            rewrittenQuery[0] = payload[0];
                            rewrittenQuery[1] = payload[1];
                            rewrittenQuery[2] = 1;
                            rewrittenQuery[3] = 0;
                            rewrittenQuery[4] = 0;
                            rewrittenQuery[5] = 1;
                            // The type and class of the original question are copied, so an AAAA
                            // query still asks for AAAA records of the safe host.
                            int typeOffset = DnsMessage.writeName(rewriteAddress, 12, rewrittenQuery);
                            int nextOffset = typeOffset + 1;
                            rewrittenQuery[typeOffset] = (byte) (questionType >> 8);
                            rewrittenQuery[nextOffset] = (byte) questionType;
                            rewrittenQuery[nextOffset + 1] = (byte) (question.dnsClass >> 8);
                            rewrittenQuery[nextOffset + 2] = (byte) question.dnsClass;
                            outgoing = rewrittenQuery;
                        }
                    }
                }
            }
            try {
                session.channel.write(ByteBuffer.wrap(outgoing));
            } catch (IOException e) {
                // A failed write closes the session, and the datagram is lost.
                session.close();
            }
            return;
        } else {
            tcpHeader = null;
        }
        if (tcpHeader == null) {
            return;
        }
        String sessionKey = buildSessionKey(ipPacket);
        HashMap tcpSessionsMap = tcpSessions;
        TunnelSession tunnelSession = (TunnelSession) tcpSessionsMap.get(sessionKey);
        int payloadLen = tcpHeader.payloadLength;
        long seq = tcpHeader.seq;
        int tcpFlags = tcpHeader.flags;
        // An existing flow: a reset closes it at once, and otherwise processing depends on whether
        // the session is still paused for TLS inspection.
        if (tunnelSession != null) {
            tunnelSession.lastActivity = System.currentTimeMillis();
            if ((tcpFlags & 4) != 0) {
                tunnelSession.close();
                return;
            }
            boolean paused = tunnelSession.paused;
            ByteBuffer outBuffer = tunnelSession.outBuffer;
            // While paused, client bytes are only buffered and acknowledged, never forwarded,
            // until a server name decision is reached.
            if (paused) {
                if (!tunnelSession.connected) {
                    return;
                }
                int ackFlag = tcpFlags & 16;
                int window = tcpHeader.window;
                if (ackFlag != 0) {
                    tunnelSession.remoteWindow = window;
                }
                if (payloadLen > 0) {
                    // Sequence numbers are compared as the signed 32-bit difference so that
                    // wrap-around works. Only the exact next in-order segment is buffered; others
                    // are acknowledged but discarded.
                    if (((int) (seq - tunnelSession.remoteSeq)) == 0 &&
                            outBuffer.remaining() >= payloadLen &&
                            !tunnelSession.shutdownRequested) {
                        outBuffer.put(data, tcpHeader.payloadOffset, payloadLen);
                        long remoteSeq = tunnelSession.remoteSeq;
                        // The mask keeps remoteSeq in 32 bits; for example, 4294967290 + 10 wraps
                        // to 4.
                        tunnelSession.remoteSeq = (remoteSeq + payloadLen) & 4294967295L;
                    }
                    TunnelSession.sendFrame(tunnelSession, 16, tunnelSession.nextSeq, null, 0, 0, 0, 60);
                }
                if ((tcpFlags & 1) != 0) {
                    long remoteEnd = tunnelSession.remoteSeq;
                    long incomingEnd = (seq + payloadLen) & 4294967295L;
                    // A FIN counts only when it sits exactly at the end of the received data. It
                    // then consumes one sequence number.
                    if (((int) (incomingEnd - remoteEnd)) == 0) {
                        tunnelSession.remoteSeq = (remoteEnd + 1) & 4294967295L;
                        tunnelSession.shutdownRequested = true;
                        TunnelSession.sendFrame(tunnelSession, 16, tunnelSession.nextSeq, null, 0, 0, 0, 60);
                    }
                }
                // Scans from the start of the buffer, so the ClientHello is expected to be the
                // first bytes the client sent.
                int bufferedLen = outBuffer.position();
                byte[] bufferedBytes = outBuffer.array();
                Intrinsics.checkNotNullExpressionValue(bufferedBytes, "array(...)");
                // Looks for the server name in the buffered TLS ClientHello
                SniffResult decision = IncompleteHello.INSTANCE;
                sniff:
                {
                    if (bufferedLen >= 1) {
                        int contentType = bufferedBytes[0] & 255;
                        HelloVerdict notHandshake = HelloVerdict.NOT_HANDSHAKE;
                        // Content type 22 is a TLS handshake record. Any other first byte means
                        // the flow is not TLS, and it is released uninspected.
                        if (contentType == 22) {
                            if (bufferedLen >= 5) {
                                int recordLen = ShieldHelpers.readShort(3, bufferedBytes);
                                // The length field above 16384 or equal to zero is treated as not
                                // TLS.
                                if (recordLen > 0 && recordLen <= 16384) {
                                    int recordEnd = recordLen + 5;
                                    HelloVerdict noName = HelloVerdict.NO_NAME;
                                    if (bufferedLen < recordEnd) {
                                        // Waits for the rest of the record until 16384 bytes are
                                        // buffered, then gives up with NO_NAME rather than stall
                                        // the connection.
                                        if (bufferedLen >= 16384) {
                                            decision = noName;
                                        }
                                    } else if (5 >= recordEnd || (bufferedBytes[5] & 255) != 1) {
                                        decision = notHandshake;
                                    } else {
                                        // The 24-bit handshake length; helloEnd is capped at the
                                        // record end, so a ClientHello spanning several records is
                                        // only read up to the first record.
                                        int helloLen = ((bufferedBytes[6] & 255) << 16) | ((bufferedBytes[7] & 255) << 8) | (bufferedBytes[8] & 255);
                                        int helloEnd = Math.min(recordEnd, 9 + helloLen);
                                        if (helloEnd > 43) {
                                            // Offset 43 follows the 5-byte record header, the
                                            // 4-byte handshake header, the 2-byte version and the
                                            // 32-byte random. It holds the session id length.
                                            int sessionIdLen = bufferedBytes[43] & 255;
                                            int cipherOffset = sessionIdLen + 44;
                                            // The session id plus the 2-byte cipher suite length
                                            // must fit. The suite list is then skipped using that
                                            // length.
                                            if (sessionIdLen + 46 <= helloEnd) {
                                                int compressionOffset = ShieldHelpers.readShort(cipherOffset, bufferedBytes) + 2 + cipherOffset;
                                                if (compressionOffset + 1 <= helloEnd) {
                                                    // Skips the one-byte compression method count and
                                                    // its entries, which lands on the 2-byte total
                                                    // extensions length.
                                                    int extLenOffset = (bufferedBytes[compressionOffset] & 255) + 1 + compressionOffset;
                                                    int cursor = extLenOffset + 2;
                                                    if (cursor <= helloEnd) {
                                                        int extTotalEnd = Math.min(ShieldHelpers.readShort(extLenOffset, bufferedBytes) + cursor, helloEnd);
                                                        extensions:
                                                        while (true) {
                                                            // Each extension has a 2-byte type and a 2-byte
                                                            // length. The walk stops at the first truncated one,
                                                            // which yields NO_NAME.
                                                            int extDataStart = cursor + 4;
                                                            if (extDataStart > extTotalEnd) {
                                                                break;
                                                            }
                                                            int extType = ShieldHelpers.readShort(cursor, bufferedBytes);
                                                            int extLen = ShieldHelpers.readShort(cursor + 2, bufferedBytes);
                                                            int extDataEnd = extDataStart + extLen;
                                                            if (extDataEnd > extTotalEnd) {
                                                                break;
                                                            }
                                                            // Extension type 0 is server_name. Its body starts
                                                            // with a 2-byte list length, so cursor += 6 skips
                                                            // the 4-byte extension header and that list length.
                                                            if (extType == 0) {
                                                                if (extLen < 2) {
                                                                    break;
                                                                }
                                                                int sniListLen = ShieldHelpers.readShort(extDataStart, bufferedBytes);
                                                                cursor += 6;
                                                                int sniEnd = Math.min(sniListLen + cursor, extDataEnd);
                                                                int nameDataOffset;
                                                                int sniNameType;
                                                                int sniNameLen;
                                                                // Entries are a 1-byte name type, a 2-byte length
                                                                // and the name. Entries of non-zero type are skipped
                                                                // until a host_name (type 0) entry is found.
                                                                do {
                                                                    nameDataOffset = cursor + 3;
                                                                    if (nameDataOffset > sniEnd) {
                                                                        break extensions;
                                                                    }
                                                                    sniNameType = bufferedBytes[cursor] & 255;
                                                                    cursor++;
                                                                    sniNameLen = ShieldHelpers.readShort(cursor, bufferedBytes);
                                                                    cursor = nameDataOffset + sniNameLen;
                                                                    if (cursor > sniEnd) {
                                                                        break extensions;
                                                                    }
                                                                } while (sniNameType != 0);
                                                                String sniHostname = StringsKt.trim(new String(bufferedBytes, nameDataOffset, sniNameLen,
                                                                        Charsets.UTF_8)).toString().toLowerCase(Locale.ROOT);
                                                                Intrinsics.checkNotNullExpressionValue(sniHostname, "toLowerCase(...)");
                                                                // A blank name counts as no name, not as a match
                                                                // against the blocked list.
                                                                if (sniHostname.length() == 0) {
                                                                    break;
                                                                }
                                                                decision = new HostName(sniHostname);
                                                                break sniff;
                                                            }
                                                            cursor = extDataEnd;
                                                        }
                                                    }
                                                    decision = noName;
                                                } else {
                                                    decision = noName;
                                                }
                                            } else {
                                                decision = noName;
                                            }
                                        } else {
                                            decision = noName;
                                        }
                                    }
                                } else {
                                    decision = notHandshake;
                                }
                            }
                        } else {
                            decision = notHandshake;
                        }
                    }
                }
                // With no decision yet, the session keeps waiting for more bytes. After the
                // client's FIN no more can arrive, so the flow is released without a name.
                if (decision instanceof IncompleteHello) {
                    if (!tunnelSession.shutdownRequested) {
                        return;
                    }
                } else if (decision instanceof HostName) {
                    HostName hostName = (HostName) decision;
                    Transport parent = tunnelSession.transport;
                    ArrayList blocked = parent.blockedDomains;
                    String destHost = hostName.host;
                    // Only a matched name refuses the flow. NOT_HANDSHAKE, NO_NAME and allowed
                    // names all fall through and release the buffered bytes.
                    if (matchesBlockedDomain(destHost, blocked)) {
                        String logEntry = "refused by name: ".concat(destHost);
                        parent.logger.invoke(logEntry);
                        tunnelSession.abort();
                        return;
                    }
                }
                // Unpausing makes later segments take the normal path below. The bytes buffered
                // during inspection are flushed to the server now.
                tunnelSession.paused = false;
                if (outBuffer.position() > 0) {
                    tunnelSession.flushOutput();
                }
                if (tunnelSession.closed) {
                    return;
                }
                tunnelSession.updateInterest();
                return;
            }
            // Once a session exists, a repeated SYN is ignored instead of being treated as data.
            if ((tcpFlags & 2) != 0) {
                return;
            }
            if (!tunnelSession.connected) {
                return;
            }
            boolean shouldSendAck = false;
            if ((tcpFlags & 16) != 0) {
                long ackValue = tunnelSession.ackedSeq;
                long peerAck = tcpHeader.ack;
                int delta = (int) (peerAck - ackValue);
                // Accepts only acknowledgements that move forward but not beyond what was sent.
                // Example: ackedSeq 1000, ack 1200 and 300 buffered bytes give delta 200, and the
                // remaining 100 bytes shift to the front of sendBuffer.
                if (delta > 0 && ((int) (peerAck - tunnelSession.nextSeq)) <= 0) {
                    int ackDelta = Math.min(delta, tunnelSession.bufferedBytes);
                    int remainingBytes = tunnelSession.bufferedBytes - ackDelta;
                    byte[] sendBuffer = tunnelSession.sendBuffer;
                    System.arraycopy(sendBuffer, ackDelta, sendBuffer, 0, remainingBytes);
                    tunnelSession.bufferedBytes -= ackDelta;
                    tunnelSession.ackedSeq = peerAck;
                    // Progress resets the retransmission timer to the time just recorded and
                    // clears the retry count.
                    tunnelSession.lastRetransmit = tunnelSession.lastActivity;
                    tunnelSession.retries = 0;
                }
                tunnelSession.remoteWindow = tcpHeader.window;
            }
            if (payloadLen > 0) {
                // An in-order segment that does not fit triggers a flush first, to free room
                // before trying again.
                int segOffset = (int) (seq - tunnelSession.remoteSeq);
                if (segOffset == 0) {
                    if (outBuffer.remaining() < payloadLen) {
                        tunnelSession.flushOutput();
                    }
                }
                // Segments that are out of order or still do not fit are dropped. The ACK below is
                // still sent, so the client keeps retransmitting.
                if (segOffset == 0 && outBuffer.remaining() >= payloadLen) {
                    if (!tunnelSession.shutdownRequested) {
                        outBuffer.put(data, tcpHeader.payloadOffset, payloadLen);
                        long remoteSeq = tunnelSession.remoteSeq;
                        tunnelSession.remoteSeq = (remoteSeq + payloadLen) & 4294967295L;
                        shouldSendAck = true;
                    }
                }
            }
            if ((tcpFlags & 1) != 0) {
                long remoteEnd = tunnelSession.remoteSeq;
                long incomingEnd = (seq + payloadLen) & 4294967295L;
                // The FIN is taken once and only when it is in order. remoteSeq then advances past
                // it.
                if (((int) (incomingEnd - remoteEnd)) == 0 && !tunnelSession.shutdownRequested) {
                    tunnelSession.remoteSeq = (remoteEnd + 1) & 4294967295L;
                    tunnelSession.shutdownRequested = true;
                    shouldSendAck = true;
                }
            }
            if (payloadLen > 0 || shouldSendAck) {
                TunnelSession.sendFrame(tunnelSession, 16, tunnelSession.nextSeq, null, 0, 0, 0, 60);
            }
            // Pending client data is flushed first. The half-close toward the server happens only
            // once the buffer is empty after a FIN.
            if (outBuffer.position() > 0) {
                tunnelSession.flushOutput();
            } else if (tunnelSession.shutdownRequested && !tunnelSession.outputShutdown) {
                try {
                    SocketChannel channel = tunnelSession.channel;
                    if (channel != null) {
                        channel.shutdownOutput();
                    }
                } catch (Throwable th) {
                    // A failed shutdown is ignored, and outputShutdown is still set, so it is
                    // attempted only once.
                    ResultKt.createFailure(th);
                }
                tunnelSession.outputShutdown = true;
            }
            tunnelSession.finishIfDone();
            if (tunnelSession.closed) {
                return;
            }
            tunnelSession.updateInterest();
            return;
        }
        // A reset for an unknown flow is never answered, which avoids resets bouncing back and
        // forth.
        if ((tcpFlags & 4) != 0) {
            return;
        }
        // Only a bare SYN opens a session, and only when the destination is not excluded and fewer
        // than 4096 TCP sessions exist. Other cases fall through to the reset replies below.
        if ((tcpFlags & 2) != 0 && (tcpFlags & 16) == 0 && !isExcludedAddress(destPort, destAddr) && tcpSessionsMap.size() < 4096) {
            // TLS inspection runs only on ports 443 and 8443, and only when some domain is
            // blocked.
            boolean inspectTls = tlsPorts.contains(Integer.valueOf(destPort)) && !blockedDomains.isEmpty();
            int family = ipPacket.ipVersion;
            int sourcePortVal = ipPacket.sourcePort;
            int destPortVal = ipPacket.destPort;
            TunnelSession newSession = new TunnelSession(this, sessionKey, family, srcAddr, sourcePortVal, destAddr, destPortVal, tcpHeader, inspectTls);
            // The session is stored before connecting, so later packets of the flow find it while
            // the connection is pending.
            tcpSessionsMap.put(sessionKey, newSession);
            SocketChannel socketChannel = SocketChannel.open();
            newSession.channel = socketChannel;
            socketChannel.configureBlocking(false);
            Socket socket = socketChannel.socket();
            Intrinsics.checkNotNullExpressionValue(socket, "socket(...)");
            // The socket is handed to socketProtector before connect, so it is set up before any
            // traffic leaves.
            socketProtector.invoke(socket);
            InetAddress upstreamAddress = null;
            // TCP DNS gets the same upstream choice as UDP DNS. With no upstream configured, the
            // new session is aborted.
            if (destPortVal == 53) {
                Iterator serverIterator = upstreamServers.iterator();
                while (serverIterator.hasNext()) {
                    InetAddress server = (InetAddress) serverIterator.next();
                    if (server.getAddress().length == destAddr.length) {
                        upstreamAddress = server;
                        break;
                    }
                }
                if (upstreamAddress == null) {
                    upstreamAddress = (InetAddress) CollectionsKt.firstOrNull(upstreamServers);
                    if (upstreamAddress == null) {
                        newSession.abort();
                        return;
                    }
                }
            } else {
                upstreamAddress = InetAddress.getByAddress(destAddr);
            }
            boolean connected = false;
            try {
                connected = socketChannel.connect(new InetSocketAddress(upstreamAddress, destPortVal));
            } catch (IOException e) {
                newSession.abort();
                return;
            }
            // A non-blocking connect that finished at once registers with no interest and
            // completes right away. Otherwise it waits for OP_CONNECT (8).
            int readyOps = connected ? 0 : SelectionKey.OP_CONNECT;
            newSession.selectionKey = socketChannel.register(selector, readyOps, newSession);
            if (connected) {
                newSession.onConnected();
                return;
            }
            return;
        }
        // A stray ACK for an unknown flow gets a RST whose sequence number equals that ACK value.
        if ((tcpFlags & 16) != 0) {
            byte[] reset = ShieldHelpers.buildTcpSegmentPlain(ipPacket.ipVersion, destAddr, srcAddr, ipPacket.destPort, ipPacket.sourcePort, tcpHeader.ack, 0L, 4);
            deliverPacket(reset);
            return;
        }
        // SYN and FIN each take one sequence number; for example, a SYN with seq 5000 and no
        // payload is answered with RST+ACK (flags 20) acknowledging 5001.
        int consumed = payloadLen + ((tcpFlags & 2) != 0 ? 1 : 0) + ((tcpFlags & 1) != 0 ? 1 : 0);
        long ackNumber = seq + consumed;
        byte[] resetAck = ShieldHelpers.buildTcpSegmentPlain(ipPacket.ipVersion, destAddr, srcAddr, ipPacket.destPort, ipPacket.sourcePort, 0L, ackNumber, 20);
        deliverPacket(resetAck);
    }

    /**
     * True when destAddr falls in any blocked subnet of the same family, or when port 853 is used
     * toward a server that is not a configured upstream.
     */
    public final boolean isExcludedAddress(int destPort, byte[] destAddr) {
        for (Object entry : this.blockedSubnets) {
            Pair subnet = (Pair) entry;
            byte[] network = (byte[]) subnet.getFirst();
            int prefix = ((Number) subnet.getSecond()).intValue();
            Intrinsics.checkNotNullParameter(network, "network");
            if (destAddr.length == network.length) {
                boolean matches = true;
                int remaining = prefix;
                int byteIndex = 0;
                while (remaining > 0) {
                    int bitsInByte = Math.min(8, remaining);
                    // The final & 255 removes the bit shifted past the byte when bitsInByte is 0,
                    // although that value is never reached while remaining is positive.
                    int mask = 255 << (8 - bitsInByte) & 255;
                    if ((destAddr[byteIndex] & mask) != (mask & network[byteIndex])) {
                        matches = false;
                        break;
                    }
                    remaining -= bitsInByte;
                    byteIndex++;
                }
                if (matches) {
                    return true;
                }
            }
        }
        // DNS over TLS is only let through to the configured upstream servers
        if (destPort == 853) {
            // Exact byte comparison, so an IPv4 destination never matches an IPv6 upstream.
            for (Object server : this.upstreamServerBytes) {
                if (Arrays.equals((byte[]) server, destAddr)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static boolean matchesBlockedDomain(String host, List blocked) {
        if (blocked.isEmpty()) {
            return false;
        }
        String name = StringsKt.trimEnd(host, '.').toLowerCase(Locale.ROOT);
        String firstLabel = StringsKt.substringBefore(name, '.', name);
        if (firstLabel.equals("doh") || firstLabel.equals("dns")) {
            return true;
        }
        for (Object entry : blocked) {
            String domain = (String) entry;
            if (name.equals(domain) || name.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every packet for the tunnel passes here, including locally built DNS answers and resets.
     */
    public final void deliverPacket(byte[] packet) {
        // Answers to queries from sendDirectQuery go to the waiting caller instead of the tunnel
        if (packet.length > 28 && (packet[0] >> 4) == 4 && packet[9] == 17) {
            byte[] local = localAddress;
            if (packet[16] == local[0] && packet[17] == local[1] && packet[18] == local[2] && packet[19] == local[3]) {
                IpPacket parsed = ShieldHelpers.parseIpPacket(packet.length, packet);
                if (parsed != null) {
                    byte[] payload = ShieldHelpers.extractUdpPayload(parsed);
                    if (payload != null) {
                        ArrayBlockingQueue waiting = (ArrayBlockingQueue) pendingResponses.get(parsed.destPort);
                        if (waiting != null) {
                            // offer does not block. A reply with no waiting caller, or a second
                            // reply for the same port, is dropped.
                            waiting.offer(payload);
                        }
                    }
                }
                // Packets addressed to localAddress never reach responseWriter, even when nobody
                // is waiting.
                return;
            }
        }
        responseWriter.invoke(packet);
    }

    /**
     * Lets the constructor rethrow the checked exception from Selector.open without declaring it.
     * The returned type exists only so callers can write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
