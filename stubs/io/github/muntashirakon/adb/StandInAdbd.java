/*
 * Stand-in for this phone's own adbd (Wireless debugging) and the shell tools it runs, which are
 * part of the device. It holds the pairing port and code that Settings shows, the connection port
 * and the keys it trusts, and the phone's state that the app's commands read and change: the
 * accounts on the phone and its device owner. `dumpsys account` lists the accounts;
 * `dpm set-device-owner PKG/CLS` is refused while an owner is set or an account is on the phone,
 * else it records the owner and tells ownerListener (the host sets it, so that a run under
 * Robolectric makes its DevicePolicyManager owner). It keeps the commands it was asked to run.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import javax.net.ssl.SSLHandshakeException;

public final class StandInAdbd {
    public static volatile int pairingPort;
    public static volatile String pairingCode;
    public static volatile int connectPort;
    /** The accounts on the phone: name to account type. */
    public static final Map<String, String> accounts = new LinkedHashMap<>();
    /** The device owner's component as dpm was given it, or null. */
    public static volatile String deviceOwner;
    public static volatile Consumer<String> ownerListener;
    public static final List<String> commands = new ArrayList<>();
    private static final Set<String> trusted = new HashSet<>();

    private StandInAdbd() {
    }

    public static synchronized void reset() {
        pairingPort = 0;
        pairingCode = null;
        connectPort = 0;
        accounts.clear();
        deviceOwner = null;
        ownerListener = null;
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
        String[] words = command.trim().split("\\s+");
        if (words.length == 2 && words[0].equals("dumpsys") && words[1].equals("account")) {
            StringBuilder out = new StringBuilder("Accounts: " + accounts.size() + "\n");
            accounts.forEach((name, type) -> out.append("  Account {name=").append(name).append(", type=").append(type).append("}\n"));
            return out.toString();
        }
        if (words.length == 3 && words[0].equals("dpm") && words[1].equals("set-device-owner")) {
            if (!words[2].matches("[\\w.]+/[\\w.$]+")) return "Error: Bad component name: " + words[2] + "\n";
            if (deviceOwner != null) {
                return "java.lang.IllegalStateException: Trying to set the device owner (" + words[2]
                        + "), but device owner (" + deviceOwner + ") is already set.\n";
            }
            if (!accounts.isEmpty()) {
                return "java.lang.IllegalStateException: Not allowed to set the device owner because there are "
                        + "already some accounts on the device\n";
            }
            deviceOwner = words[2];
            Consumer<String> listener = ownerListener;
            if (listener != null) listener.accept(words[2]);
            return "Success: Device owner set to package " + words[2] + "\nActive admin set to component " + words[2] + "\n";
        }
        return "/system/bin/sh: " + words[0] + ": inaccessible or not found\n";
    }
}
