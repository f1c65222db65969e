/*
 * Sort key returning a Region's top coordinate; RegionFinder.find applies it first in compareBy.
 * The Object overload casts its argument to Region and delegates.
 */
package com.dorrabex.screenfilter;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class RegionTopKey extends Lambda implements Function1 {
    public static final RegionTopKey INSTANCE = new RegionTopKey();

    public RegionTopKey() {
        super(1);
    }

    public final Comparable<?> invoke(Region it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return Integer.valueOf(it.getTop());
    }

    @Override
    public Object invoke(Object o) {
        return invoke((Region) o);
    }
}
