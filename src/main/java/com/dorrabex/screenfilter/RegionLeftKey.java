/*
 * Sort key returning a Region's left coordinate; RegionFinder.find applies it after the top key,
 * so regions with the same top sort left to right.
 */
package com.dorrabex.screenfilter;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class RegionLeftKey extends Lambda implements Function1 {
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
