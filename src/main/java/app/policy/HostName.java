/*
 * Wraps a single host string in a SniffResult subtype, and its equality, hash and text
 * form all come from that host alone.
 */
package app.policy;

import inspect.SniffResult;

import kotlin.jvm.internal.Intrinsics;

import app.work.impl.WorkUtils;

public final class HostName extends SniffResult {
    public final String host;

    public HostName(String host) {
        this.host = host;
    }

    public String toString() {
        return WorkUtils.appendTwoStrings(new StringBuilder("Name(host="), this.host, ")");
    }

    public int hashCode() {
        // Calls hashCode on host directly, so host must be non-null before the object is hashed or
        // put in a hash set.
        return this.host.hashCode();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HostName)) {
            return false;
        }
        HostName hostName = (HostName) other;
        return Intrinsics.areEqual(this.host, hostName.host);
    }
}
