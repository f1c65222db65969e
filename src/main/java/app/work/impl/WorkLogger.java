/*
 * Process-wide logger that forwards to android.util.Log only when the message's priority is at or
 * above a fixed threshold. The thresholds follow Log's priorities: DEBUG 3, INFO 4, WARN 5, ERROR
 * 6.
 */
package app.work.impl;

import android.util.Log;

public final class WorkLogger {
    /**
     * It is volatile so the unsynchronised read in getInstance sees a fully built logger; the
     * first call creates one at level 3, which passes debug and everything above it.
     */
    public static volatile WorkLogger sInstance;
    public final int mLoggingLevel;
    public static final Object LOCK = new Object();

    public WorkLogger(int loggingLevel) {
        this.mLoggingLevel = loggingLevel;
    }

    public static WorkLogger getInstance() {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new WorkLogger(3);
            }
        }
        return sInstance;
    }

    /**
     * The tag is "WM-" plus at most 20 characters, so "VeryLongWorkerNameHere1234" becomes
     * "WM-VeryLongWorkerNameHe", 23 characters in all.
     */
    public static String tagWithPrefix(String name) {
        int length = name.length();
        StringBuilder sb = new StringBuilder(23);
        sb.append("WM-");
        sb.append(length >= 20 ? name.substring(0, 20) : name);
        return sb.toString();
    }

    public final void debug(String tag, String message) {
        if (this.mLoggingLevel <= 3) {
            Log.d(tag, message);
        }
    }

    public final void error(String tag, String message) {
        if (this.mLoggingLevel <= 6) {
            Log.e(tag, message);
        }
    }

    public final void errorWithThrowable(String tag, String message, Throwable throwable) {
        if (this.mLoggingLevel <= 6) {
            Log.e(tag, message, throwable);
        }
    }

    public final void info(String tag, String message) {
        if (this.mLoggingLevel <= 4) {
            Log.i(tag, message);
        }
    }

    public final void warning(String tag, String message) {
        if (this.mLoggingLevel <= 5) {
            Log.w(tag, message);
        }
    }
}
