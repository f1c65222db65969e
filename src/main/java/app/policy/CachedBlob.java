/*
 * Immutable holder tying a byte array and a label to the SessionKeys that owns them.
 */
package app.policy;

public final class CachedBlob {
    public final byte[] data;
    public final String label;
    public final SessionKeys owner;

    public CachedBlob(byte[] data, SessionKeys owner, String label) {
        this.data = data;
        this.owner = owner;
        this.label = label;
    }
}
