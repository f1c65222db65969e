/*
 * Kinds a Region can carry, FACE or EXPLICIT. The static block builds the entries list once from
 * values(), and getEntries returns that same list.
 */
package com.dorrabex.screenfilter;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;

public enum RegionKind {
    FACE,
    EXPLICIT;

    private static final EnumEntries entries;

    static {
        RegionKind[] kinds = values();
        Intrinsics.checkNotNullParameter(kinds, "entries");
        entries = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries getEntries() {
        return entries;
    }
}
