/*
 * Keeps a foreground service alive while protection is enabled. It re-posts a ProtectionTicker on
 * a main-looper Handler and watches two accessibility settings through an observer bound to the
 * same Handler. onStartCommand first tries to enter the foreground, then checks that protection is
 * enabled, registers the package receiver, restarts the tick and registers the watcher once.
 * onDestroy removes the watcher and any pending tick.
 */
package com.dorrabex.dpc;

import app.policy.ApiHelpers;
import app.policy.HelperContentObserver;
import app.policy.PackageReceiverRegistry;
import app.policy.ProtectionManager;
import app.policy.ProtectionTicker;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;

/**
 * Foreground service that keeps the protection checks ticking and watches the
 * accessibility settings while protection is on.
 */
public final class ProtectionService extends Service {

    private static final String TAG = "DorraBex";

    private static final int ID = 4401;
    private static final String CHANNEL = "protection";

    /**
     * This main-looper Handler is shared by the tick and the accessibility observer, so both run
     * on the main thread.
     */
    public final Handler ticker = new Handler(Looper.getMainLooper());
    private final ProtectionTicker tick = new ProtectionTicker(this);
    private ContentObserver accessibilityWatch;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // startForeground can throw when the app may not run in the foreground here.
        try {
            // On API 34 and later the foreground start goes through ApiHelpers; older versions
            // call startForeground with ID directly.
            Notification notice = ProtectionManager.INSTANCE.buildNotification(this);
            if (Build.VERSION.SDK_INT >= 34) {
                ApiHelpers.startForegroundNotification(this, notice);
            } else {
                startForeground(ID, notice);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not run in the foreground; new apps are caught at check-ins instead", e);
            stopSelf();
            return START_NOT_STICKY;
        }

        // This check comes only after entering the foreground, and a disabled state returns
        // START_NOT_STICKY so the system does not restart the service.
        if (!ProtectionManager.isProtectionEnabled(this)) { stopSelf(); return START_NOT_STICKY; }

        PackageReceiverRegistry.INSTANCE.register(this);

        // Removing before posting keeps repeated start commands from queuing more than one tick.
        ticker.removeCallbacks(tick);
        ticker.post(tick);

        watchAccessibility();
        return START_STICKY;
    }

    /** Watches the accessibility settings so that changes to them are noticed at once. */
    private void watchAccessibility() {
        // The watcher is registered at most once per instance, and the field is set only after
        // both registrations succeed.
        if (accessibilityWatch != null) return;
        ContentObserver obs = new HelperContentObserver(
                getApplicationContext(), ticker);
        try {
            for (String key : Arrays.asList(new String[]{
                    "enabled_accessibility_services", "accessibility_enabled"})) {
                getContentResolver().registerContentObserver(
                        Settings.Secure.getUriFor(key), false, obs);
            }
            accessibilityWatch = obs;
        } catch (Throwable t) {
            Log.w(TAG, "Could not watch accessibility settings", t);
        }
    }

    @Override public void onDestroy()
    {
        if (accessibilityWatch != null) {
            try { getContentResolver().unregisterContentObserver(accessibilityWatch); }
            catch (Throwable ignore) {}
            accessibilityWatch = null;
        }
        // Pending ticks are removed so nothing from this service runs on the main looper after it
        // is destroyed.
        ticker.removeCallbacks(tick);
        super.onDestroy();
    }
}
