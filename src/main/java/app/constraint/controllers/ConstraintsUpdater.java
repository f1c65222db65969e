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


        public ConstraintsUpdater(ConstraintController controller, ProducerScope stateFlow) {
            super();
            this.controller = controller;
            this.stateFlow = stateFlow;
        }

        /**
         * For a NetworkConnectivityController in mode 2 a disconnected state gives
         * ConstraintsNotMet(7), while a connected state gives the ConstraintsMet singleton.
         */
        public final void onConstraintChanged(Object state) {
            ConstraintsState constraintsState;

            if (controller.isConstrained(state)) {
                int schedulerLimit = controller.getSchedulerLimit();

                constraintsState = new ConstraintsState.ConstraintsNotMet(schedulerLimit);
            } else {
                constraintsState = ConstraintsState.ConstraintsMet.INSTANCE;
            }

            // The state goes to the flow's channel through offer, which never suspends the caller.
            this.stateFlow.offer(constraintsState);
        }
}
