/*
 * Controller for work items whose network type field is 5, reporting reason 7 when constrained. A
 * NetworkState passes only when the device is both connected and metered; every other combination
 * is constrained.
 */
package app.constraint.controllers;

import androidx.work.Logger;

import app.constraint.state.NetworkState;

import I.f_2;

import K.p_2;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkMeteredController extends ConstraintController {
    public final int schedulerLimit;

    static {
        {
            // Computes a prefixed log tag once at class load; only its null check uses it, and the
            // value is not kept.
            Intrinsics.checkNotNullExpressionValue(Logger.tagWithPrefix("NetworkMeteredCtrlr"), "tagWithPrefix(\"NetworkMeteredCtrlr\")");
        }
    }
    public NetworkMeteredController(f_2 tracker) {
        super(tracker);
        Intrinsics.checkNotNullParameter(tracker, "tracker");
        this.schedulerLimit = 7;
    }

    @Override
    public int getSchedulerLimit() {
        return schedulerLimit;
    }

    @Override
    public boolean matchesWorkSpec(p_2 workSpec) {
        boolean matches_local = workSpec.j.a == 5;

        return matches_local;
    }

    @Override
    public boolean isConstrained(Object value) {
        NetworkState networkState = (NetworkState) value;

        Intrinsics.checkNotNullParameter(networkState, "value");

        // Connected and unmetered gives true; connected and metered gives false.
        boolean isConstrained = !networkState.isConnected || !networkState.isMetered;

        return isConstrained;
    }


}
