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

    public WorkLogger(int i) {
        this.mLoggingLevel = i;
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
    public static String tagWithPrefix(String str) {
        int length = str.length();
        StringBuilder sb = new StringBuilder(23);
        sb.append("WM-");
        sb.append(length >= 20 ? str.substring(0, 20) : str);
        return sb.toString();
    }

    public final void debug(String str, String str2) {
        if (this.mLoggingLevel <= 3) {
            Log.d(str, str2);
        }
    }

    public final void error(String str, String str2) {
        if (this.mLoggingLevel <= 6) {
            Log.e(str, str2);
        }
    }

    public final void errorWithThrowable(String str, String str2, Throwable th) {
        if (this.mLoggingLevel <= 6) {
            Log.e(str, str2, th);
        }
    }

    public final void info(String str, String str2) {
        if (this.mLoggingLevel <= 4) {
            Log.i(str, str2);
        }
    }

    public final void warning(String str, String str2) {
        if (this.mLoggingLevel <= 5) {
            Log.w(str, str2);
        }
    }
}
