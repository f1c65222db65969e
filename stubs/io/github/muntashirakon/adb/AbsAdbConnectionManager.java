/*
 * Stand-in for io.github.muntashirakon.adb.AbsAdbConnectionManager of libadb-android, which is not
 * served here. Only the members that FamilyAdbConnectionManager calls. Pairing, connecting and
 * shell streams go to StandInAdbd, the stand-in for this phone's own adbd.
 */
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

/**
 * Hands pairing, connecting and shell streams to StandInAdbd; the host argument and the stored
 * timeout go unused, unlike libadb-android, which opens its connection to the given host.
 */
public abstract class AbsAdbConnectionManager implements Closeable {
    private int api;
    private long timeoutMillis;
    private boolean connected;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    public void setApi(int api) {
        this.api = api;
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    public boolean pair(String host, int port, String pairingCode) {
        if (api < 30) throw new IllegalStateException("Pairing needs Android 11 or later");
        try {
            return StandInAdbd.pair(port, pairingCode, getPrivateKey(), getCertificate(), getDeviceName());
        } catch (Exception e) {
            throw AbsAdbConnectionManager.<RuntimeException>rethrow(e);
        }
    }

    public boolean connect(String host, int port) {
        try {
            connected = StandInAdbd.connect(port, getCertificate());
        } catch (Exception e) {
            throw AbsAdbConnectionManager.<RuntimeException>rethrow(e);
        }
        return connected;
    }

    public AdbStream openStream(String destination) throws IOException {
        if (!connected) throw new IOException("Not connected to adbd");
        return new AdbStream(StandInAdbd.open(destination));
    }

    public void disconnect() {
        connected = false;
    }

    @Override
    public void close() throws IOException {
        connected = false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
