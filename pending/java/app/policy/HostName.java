/*
 * Wraps a single host string in a BackgroundScheduler subtype, and its equality, hash and text
 * form all come from that host alone.
 */
package app.policy;

import base.BackgroundScheduler;

import app.work.impl.WorkUtils;

public final class HostName extends BackgroundScheduler {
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
        return Z0.h_2.a(this.host, hostName.host);
    }
}
