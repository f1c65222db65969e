/*
 * Sort key returning a Region's top coordinate; RegionFinder.find applies it first in compareBy.
 * The Object overload casts its argument to Region and delegates.
 */
package com.dorrabex.screenfilter;

import functions.Callback;

import runtime.Intrinsics;
import runtime.Lambda;

final class RegionTopKey extends Lambda implements Callback {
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
