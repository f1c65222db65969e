/*
 * Base for constraint controllers: stores the non-null tracker that listener removal also locks
 * on, and declares the three checks subclasses supply, namely the reason code, whether a work item
 * applies, and whether a tracker value means constrained.
 */
package app.constraint.controllers;

import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.model.WorkSpec;

import kotlin.jvm.internal.Intrinsics;

/**
 * Базовый контроллер отслеживания состояния ограничений.
 *
 * @see NetworkConnectivityController
 */
public abstract class ConstraintController  {
    public final ConstraintTracker tracker;
    /**
     * @return код причины для {@code ConstraintsNotMet}
     */

    public abstract int getSchedulerLimit();
    public ConstraintController(ConstraintTracker tracker) {
        Intrinsics.checkNotNullParameter(tracker, "tracker");
        this.tracker = tracker;
    }

    /**
     * Decides whether this controller applies to a given work item at all.
     */
    public abstract boolean matchesWorkSpec(WorkSpec spec);
    /**
     * @return true, если значение трекера означает, что ограничение не выполнено
     */
    public abstract boolean isConstrained(Object value);

}
