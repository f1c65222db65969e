/*
 * Test host set-up that Android would provide and Robolectric does not:
 * - https(): the management server stand-in over https, with a self-signed certificate for 127.0.0.1
 *   (made with the JDK's keytool) that the JVM's default https client trusts until restoreHttps().
 *   The app is not changed: it opens plain HttpURLConnections, which use that default.
 * - waitFor(done): runs the main looper until the app's own threads have posted what done waits for.
 * - workManager(app): a WorkManager for this test's Application (Robolectric creates manifest
 *   providers only when first asked for, so the startup provider never initialises it, and a
 *   WorkManager left from an earlier test would hold that test's Application).
 */
package com.dorrabex.dpc;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import com.dorrabex.standin.ManagementServer;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.shadows.ShadowLooper;

public final class TestSetup {
    private static SSLSocketFactory saved;

    /** At most 10 s. The looper runs first, so that what a tap posted has started before done is asked. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) break;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Null after a test, so that no later test meets this one's WorkManager. */
    static void workManager(Application app) {
        WorkManagerImpl.setDelegate(app == null ? null
                : WorkManagerImplExtKt.createWorkManager(app, new Configuration.Builder().build()));
    }

    static ManagementServer https() throws Exception {
        return https(0);
    }

    public static ManagementServer https(int port) throws Exception {
        char[] pass = "standin".toCharArray();
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:current-host.example",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        store.delete();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        if (saved == null) saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return new ManagementServer(port, ssl);
    }

    public static void restoreHttps() {
        if (saved != null) HttpsURLConnection.setDefaultSSLSocketFactory(saved);
        saved = null;
    }
}
