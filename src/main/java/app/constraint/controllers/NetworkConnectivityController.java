/*
 * Shared controller whose mode picks which work-item field it matches, how a tracker value counts
 * as constrained, and which reason code it reports. Modes 0, 1, 4 and any other read a boolean and
 * are constrained when it is false; modes 2 and 3 read a NetworkState. The first constructor fixes
 * mode 1 with reason 5; the second takes any mode and sets 5 for mode 1, 7 for modes 2 and 3, 9 for
 * mode 4 and 6 otherwise.
 */
package app.constraint.controllers;

import androidx.work.NetworkType;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker;
import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.model.WorkSpec;

import kotlin.jvm.internal.Intrinsics;

import android.os.Build;

/**
 * Контроллер ограничения; проверяемое условие и код причины выбираются по {@code mode}.
 */
public final class NetworkConnectivityController extends ConstraintController {
    public final int mode;
    public final int schedulerLimit;

    /**
     * Always mode 1 with reason 5.
     */
    public NetworkConnectivityController(BatteryNotLowTracker tracker) {
        super(tracker);
        this.mode = 1;
        Intrinsics.checkNotNullParameter(tracker, "tracker");
        this.schedulerLimit = 5;
    }

    public NetworkConnectivityController(ConstraintTracker tracker, int mode) {
        super(tracker);
        this.mode = mode;

        // Mode 1 passed here gets reason 6, not the 5 set by the other constructor.
        switch (mode) {
            case 1: {
                Intrinsics.checkNotNullParameter(tracker, "tracker");
                this.schedulerLimit = 5;
                break;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(tracker, "tracker");
                this.schedulerLimit = 7;
                break;
            }
            case 3: {
                Intrinsics.checkNotNullParameter(tracker, "tracker");
                this.schedulerLimit = 7;
                break;
            }
            case 4: {
                Intrinsics.checkNotNullParameter(tracker, "tracker");
                this.schedulerLimit = 9;
                break;
            }
            default: {
                Intrinsics.checkNotNullParameter(tracker, "tracker");
                this.schedulerLimit = 6;
                break;
            }
        }
    }

    @Override
    public int getSchedulerLimit() {
        // Every mode returns the same field; the reason differs only by what the constructor
        // stored.
        switch(mode) {
            case 0: {
                return schedulerLimit;
            }
            case 1: {
                return schedulerLimit;
            }
            case 2: {
                return schedulerLimit;
            }
            case 3: {
                return schedulerLimit;
            }

            default: {
                return schedulerLimit;
            }
        }
    }

    @Override
    public boolean matchesWorkSpec(WorkSpec workSpec) {
        boolean matches;

        // Mode 2 matches network type 2; mode 3 accepts type 3 on any level and type 6 only from
        // SDK 30, so type 6 on SDK 29 returns false.
        switch(mode) {
            case 0: {
                matches = workSpec.constraints.requiresCharging();

                return matches;
            }

            case 1: {
                matches = workSpec.constraints.requiresBatteryNotLow();

                return matches;
            }

            case 2: {
                matches = workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;

                return matches;
            }

            case 3: {
                NetworkType networkType = workSpec.constraints.getRequiredNetworkType();

                // && binds tighter than ||, so the SDK check guards only the type-6 case.
                matches = networkType == NetworkType.UNMETERED || Build.VERSION.SDK_INT >= 30 && networkType == NetworkType.TEMPORARILY_UNMETERED;

                return matches;
            }

            default: {
                matches = workSpec.constraints.requiresStorageNotLow();
                return matches;
            }
        }
    }

    @Override
    public boolean isConstrained(Object value) {
        boolean isConstrained;

        switch (mode) {
            case 0: {
                // The boolean modes unbox the value, so a null value throws NullPointerException.
                boolean batteryNotLow = (boolean) value;

                isConstrained = ! batteryNotLow;

                return isConstrained;
            }

            case 1: {
                boolean storageNotLow = (boolean) value;

                isConstrained = ! storageNotLow;

                return isConstrained;
            }

            case 2: {
                NetworkState networkState = (NetworkState) value;

                Intrinsics.checkNotNullParameter(networkState, "value");
                // Constrained when either flag is false; for example connected but unvalidated
                // gives true.
                isConstrained = Build.VERSION.SDK_INT >= 26 ? !networkState.isConnected() || !networkState.isValidated() : !networkState.isConnected();

                return isConstrained;
            }

            case 3: {
                NetworkState networkState = (NetworkState) value;

                Intrinsics.checkNotNullParameter(networkState, "value");
                // Constrained when disconnected or metered; connected and unmetered is the only
                // state that passes.
                isConstrained = !networkState.isConnected() || networkState.isMetered();

                return isConstrained;
            }

            default: {
                // The default covers mode 4 and any unknown mode.
                boolean deviceIdle = (boolean) value;

                isConstrained = ! deviceIdle;

                return isConstrained;
            }
        }
    }

}
