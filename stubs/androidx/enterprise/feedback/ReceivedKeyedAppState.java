/*
 * Stand-in for androidx.enterprise.feedback.ReceivedKeyedAppState from
 * androidx.enterprise:enterprise-feedback, which is not served here: one keyed app state as the
 * feedback service receives it from another app, with only the getters the app calls.
 */
package androidx.enterprise.feedback;

public final class ReceivedKeyedAppState {
    private final String packageName;
    private final long timestamp;
    private final int severity;
    private final String key;
    private final String message;
    private final String data;

    public ReceivedKeyedAppState(String packageName, long timestamp, int severity, String key,
                                 String message, String data) {
        this.packageName = packageName;
        this.timestamp = timestamp;
        this.severity = severity;
        this.key = key;
        this.message = message;
        this.data = data;
    }

    public String getPackageName() { return packageName; }

    public long getTimestamp() { return timestamp; }

    public int getSeverity() { return severity; }

    public String getKey() { return key; }

    public String getMessage() { return message; }

    public String getData() { return data; }
}
