/*
 * Converts a raw tracker value into a constraint event through its controller and pushes it into
 * the shared state holder, so listeners see only met or not-met events. A not-met event carries
 * the controller's getSchedulerLimit as its reason.
 */
package app.constraint.controllers;

import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.constraints.ConstraintsState;

import kotlinx.coroutines.channels.ProducerScope;

/**
 * Updater для изменения состояния ограничений.
 *
 * @see ConstraintController
 *
 * @property onConstraintChanged() Передаёт новое состояние ограничений
 */
public final class ConstraintsUpdater implements ConstraintListener {
        public final ConstraintController controller;
        public final ProducerScope stateFlow;


        public ConstraintsUpdater(ConstraintController c, ProducerScope s) {
            super();
            this.controller = c;
            this.stateFlow = s;
        }

        /**
         * For a NetworkConnectivityController in mode 2 a disconnected state gives
         * ConstraintsNotMet(7), while a connected state gives the ConstraintsMet singleton.
         */
        public final void onConstraintChanged(Object state) {
            ConstraintController controller_local_14 = this.controller;
            ConstraintsState cs_local;

            if (controller_local_14.isConstrained(state)) {
                int schedulerLimit_local = controller_local_14.getSchedulerLimit();

                cs_local = new ConstraintsState.ConstraintsNotMet(schedulerLimit_local);
            } else {
                cs_local = ConstraintsState.ConstraintsMet.INSTANCE;
            }

            // The holder is cast to q_2 before h is called, so a holder of another type throws
            // ClassCastException.
            this.stateFlow.offer(cs_local);
        }
}
