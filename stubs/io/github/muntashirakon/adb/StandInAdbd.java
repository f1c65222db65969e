/*
 * Stand-in for this phone's own adbd (Wireless debugging), which is part of the device. It holds
 * the pairing port and code that Settings shows, the connection port, the keys it trusts, and the
 * answer to each shell command; a run or test sets these. It keeps the commands it was asked to run.
 */
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.net.ConnectException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.SSLHandshakeException;

public final class StandInAdbd {
    public static volatile int pairingPort;
    public static volatile String pairingCode;
    public static volatile int connectPort;
    public static final Map<String, String> answers = new HashMap<>();
    public static final List<String> commands = new ArrayList<>();
    private static final Set<String> trusted = new HashSet<>();

    private StandInAdbd() {
    }

    public static synchronized void reset() {
        pairingPort = 0;
        pairingCode = null;
        connectPort = 0;
        answers.clear();
        commands.clear();
        trusted.clear();
    }

    static synchronized boolean pair(int port, String code, PrivateKey key, Certificate certificate, String deviceName)
            throws Exception {
        if (port <= 0 || port != pairingPort || pairingCode == null) {
            throw new ConnectException("Connection refused");
        }
        String expected = pairingCode;
        pairingCode = null;
        if (!expected.equals(code)) throw new IOException("Wrong pairing code");
        X509Certificate x509 = (X509Certificate) certificate;
        x509.checkValidity();
        x509.verify(x509.getPublicKey());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(deviceName.getBytes());
        byte[] signed = signature.sign();
        signature.initVerify(x509.getPublicKey());
        signature.update(deviceName.getBytes());
        if (!signature.verify(signed)) throw new IOException("The key does not match the certificate");
        trusted.add(Base64.getEncoder().encodeToString(x509.getPublicKey().getEncoded()));
        return true;
    }

    static synchronized boolean connect(int port, Certificate certificate) throws IOException {
        if (port <= 0 || port != connectPort) throw new ConnectException("Connection refused");
        if (!trusted.contains(Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded()))) {
            throw new SSLHandshakeException("This phone has not paired with that key");
        }
        return true;
    }

    static synchronized String open(String destination) throws IOException {
        if (!destination.startsWith("shell:")) throw new IOException("Unsupported service " + destination);
        String command = destination.substring("shell:".length());
        commands.add(command);
        String answer = answers.get(command);
        return answer == null ? "" : answer;
    }
}
