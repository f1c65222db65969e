/*
 * Kinds a Region can carry, FACE or EXPLICIT. The static block builds the entries list once from
 * values(), and getEntries returns that same list.
 */
package com.dorrabex.screenfilter;

import enums.EnumEntries;
import enums.EnumEntriesList;

import runtime.Intrinsics;

public enum RegionKind {
    FACE,
    EXPLICIT;

    private static final EnumEntries entries;

    static {
        RegionKind[] kinds = values();
        Intrinsics.checkNotNullParameter(kinds, "entries");
        entries = new EnumEntriesList(values());
    }

    public static EnumEntries getEntries() {
        return entries;
    }
}
