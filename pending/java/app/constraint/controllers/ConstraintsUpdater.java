/*
 * Converts a raw tracker value into a constraint event through its controller and pushes it into
 * the shared state holder, so listeners see only met or not-met events. A not-met event carries
 * the controller's getSchedulerLimit as its reason.
 */
package app.constraint.controllers;

import app.constraint.state.BaseEvent;
import app.constraint.state.ConstraintsMet;
import app.constraint.state.ConstraintsNotMet;

import i1.q_2;
import i1.r_2;

/**
 * Updater для изменения состояния ограничений.
 *
 * @see ConstraintController
 *
 * @property updateState() Передаёт новое состояние ограничений
 */
public final class ConstraintsUpdater {
        public final ConstraintController controller;
        public final r_2 stateFlow;


        public ConstraintsUpdater(ConstraintController c, r_2 s) {
            super();
            this.controller = c;
            this.stateFlow = s;
        }

        /**
         * For a NetworkMeteredController a disconnected state gives ConstraintsNotMet(7), while a
         * connected metered state gives the ConstraintsMet singleton.
         */
        public final void updateState(Object state) {
            ConstraintController controller_local_14 = this.controller;
            BaseEvent cs_local;

            if (controller_local_14.isConstrained(state)) {
                int schedulerLimit_local = controller_local_14.getSchedulerLimit();

                cs_local = new ConstraintsNotMet(schedulerLimit_local);
            } else {
                cs_local = ConstraintsMet.ConstraintsMet;
            }

            // The holder is cast to q_2 before h is called, so a holder of another type throws
            // ClassCastException.
            q_2 mutableState_local = (q_2) this.stateFlow;
            mutableState_local.h(cs_local);
        }
}
