package com.dorrabex.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the family DNS resolver that the filter VPN relays to (the {@code vpn_upstream}
 * setting): a UDP responder on port 53 of one local address. The relay keeps the query's port, so
 * it must be 53, which needs root (or CAP_NET_BIND_SERVICE). A name given to {@link #answer} gets
 * one A record; any other name gets an empty NOERROR reply. {@link #asked()} lists "name/type".
 */
public final class DnsServer implements AutoCloseable {
    private final DatagramSocket socket;
    private final Map<String, byte[]> answers = new HashMap<>();
    private final List<String> asked = new ArrayList<>();

    public DnsServer(String address) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(address, 53));
        Thread t = new Thread(this::serve, "dns-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void answer(String name, String ipv4) throws IOException {
        answers.put(name.toLowerCase(Locale.ROOT), InetAddress.getByName(ipv4).getAddress());
    }

    public synchronized List<String> asked() {
        return new ArrayList<>(asked);
    }

    @Override public void close() {
        socket.close();
    }

    private void serve() {
        byte[] in = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(in, in.length);
                socket.receive(query);
                StringBuilder name = new StringBuilder();
                int offset = 12;
                for (; in[offset] != 0; offset += (in[offset] & 255) + 1) {
                    if (name.length() > 0) name.append('.');
                    name.append(new String(in, offset + 1, in[offset] & 255, "US-ASCII"));
                }
                int type = ((in[offset + 1] & 255) << 8) | (in[offset + 2] & 255), end = offset + 5;
                byte[] address;
                synchronized (this) {
                    asked.add(name.toString().toLowerCase(Locale.ROOT) + "/" + type);
                    address = type == 1 ? answers.get(name.toString().toLowerCase(Locale.ROOT)) : null;
                }
                byte[] out = new byte[end + (address == null ? 0 : 16)];
                System.arraycopy(in, 0, out, 0, end);
                out[2] = (byte) 0x81; out[3] = (byte) 0x80; out[7] = (byte) (address == null ? 0 : 1);
                if (address != null) {
                    byte[] answerRecord = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, address[0], address[1], address[2], address[3]};
                    System.arraycopy(answerRecord, 0, out, end, 16);
                }
                socket.send(new DatagramPacket(out, out.length, query.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** Runs it alone: {@code DnsServer ADDRESS [name=ipv4 ...]}. */
    public static void main(String[] args) throws Exception {
        DnsServer server = new DnsServer(args.length > 0 ? args[0] : "127.0.0.1");
        for (int i = 1; i < args.length; i++) server.answer(args[i].split("=")[0], args[i].split("=")[1]);
        System.out.println("DNS stand-in on " + server.socket.getLocalSocketAddress());
        Thread.currentThread().join();
    }
}
