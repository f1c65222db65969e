/*
 * Controller for work items whose network type field is 4, reporting reason 7 when constrained. A
 * NetworkState passes only when the device is connected and not roaming; any other combination is
 * constrained.
 */
package app.constraint.controllers;

import androidx.work.Logger;

import app.constraint.state.NetworkState;

import I.f_2;

import K.p_2;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkNotRoamingController extends ConstraintController{
    public final int schedulerLimit;

    static {
        {
            // Computes a prefixed log tag once at class load; only its null check uses it, and the
            // value is not kept.
            Intrinsics.checkNotNullExpressionValue(Logger.tagWithPrefix("NetworkNotRoamingCtrlr"), "tagWithPrefix(\"NetworkNotRoamingCtrlr\")");
        }
    }
    public NetworkNotRoamingController(f_2 tracker) {
        super(tracker);
        Intrinsics.checkNotNullParameter(tracker, "tracker");
        this.schedulerLimit = 7;
    }

    @Override
    public int getSchedulerLimit() {
        return this.schedulerLimit;
    }

    @Override
    public boolean matchesWorkSpec(p_2 workSpec) {
        boolean matches_local = workSpec.j.a == 4;

        return matches_local;
    }

    @Override
    public boolean isConstrained(Object value) {
        NetworkState networkState = (NetworkState) value;

        Intrinsics.checkNotNullParameter(networkState, "value");

        // Connected while roaming gives true; connected and not roaming gives false; disconnected
        // always gives true.
        boolean isConstrained = !networkState.isConnected || !networkState.isNotRoaming;

        return isConstrained;
    }
}
