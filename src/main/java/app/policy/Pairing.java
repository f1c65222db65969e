/*
 * Name and password pair with value equality. PairingCallback reads its password when pairing a
 * connection.
 */
package app.policy;

import app.work.impl.WorkUtils;

import kotlin.jvm.internal.Intrinsics;

public final class Pairing {
    public final String name;
    public final String password;

    public Pairing(String name, String password) {
        this.name = name;
        this.password = password;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Pairing)) return false;
        Pairing that = (Pairing) other;
        if (!Intrinsics.areEqual(this.name, that.name)) return false;
        if (!Intrinsics.areEqual(this.password, that.password)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return (this.name.hashCode() * 31) + this.password.hashCode();
    }

    @Override
    public final String toString() {
        return WorkUtils.appendTwoStrings(new StringBuilder("Pairing(name=").append(this.name).append(", password="), this.password, ")");
    }
}
