/*
 * Sort key returning a Region's left coordinate; RegionFinder.find applies it after the top key,
 * so regions with the same top sort left to right.
 */
package com.dorrabex.screenfilter;

import functions.Callback;

import runtime.Intrinsics;
import runtime.Lambda;

final class RegionLeftKey extends Lambda implements Callback {
    public static final RegionLeftKey INSTANCE = new RegionLeftKey();

    public RegionLeftKey() {
        super(1);
    }

    public final Comparable<?> invoke(Region it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return Integer.valueOf(it.getLeft());
    }

    @Override
    public Object invoke(Object o) {
        return invoke((Region) o);
    }
}
