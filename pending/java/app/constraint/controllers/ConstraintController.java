/*
 * Base for constraint controllers: stores the non-null tracker that listener removal also locks
 * on, and declares the three checks subclasses supply, namely the reason code, whether a work item
 * applies, and whether a tracker value means constrained.
 */
package app.constraint.controllers;

import I.f_2;

import K.p_2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Базовый контроллер отслеживания состояния ограничений.
 *
 * @see NetworkMeteredController
 */
public abstract class ConstraintController  {
    public final f_2 tracker;
    /**
     * @return код причины для {@code ConstraintsNotMet}
     */

    public abstract int getSchedulerLimit();
    public ConstraintController(f_2 tracker) {
        Intrinsics.checkNotNullParameter(tracker, "tracker");
        this.tracker = tracker;
    }

    /**
     * Decides whether this controller applies to a given work item at all.
     */
    public abstract boolean matchesWorkSpec(p_2 spec);
    /**
     * @return true, если значение трекера означает, что ограничение не выполнено
     */
    public abstract boolean isConstrained(Object value);

}
