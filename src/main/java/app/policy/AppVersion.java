/*
 * Value holder for a build's availability flag, SHA-256 string, size and URL. It has
 * field-by-field equality, a matching hash and a readable toString.
 */
package app.policy;

import kotlin.jvm.internal.Intrinsics;

public final class AppVersion {
    public final boolean available;
    public final long size;
    public final String sha256;
    public final String url;

    public AppVersion(boolean available, String sha256, long size, String url) {
        this.available = available;
        this.sha256 = sha256;
        this.size = size;
        this.url = url;
    }

    /**
     * Equal only when all four fields match. The string fields compare through
     * Intrinsics.areEqual, so two nulls count as equal.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppVersion)) return false;
        AppVersion that = (AppVersion) other;
        if (this.available != that.available) return false;
        if (!Intrinsics.areEqual(this.sha256, that.sha256)) return false;
        if (this.size != that.size) return false;
        if (!Intrinsics.areEqual(this.url, that.url)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int h = Boolean.hashCode(available);
        h = h * 31;
        h = (h + sha256.hashCode()) * 31;
        h = (h + Long.hashCode(size)) * 31;
        h += url.hashCode();
        return h;
    }

    @Override
    public final String toString() {
        return "AppVersion(available=" + available + ", sha256=" + sha256 + ", size=" + size + ", url=" + url + ")";
    }
}
