/*
 * Callback that receives a work item together with its current constraint event.
 */
package app.constraint.state;

import androidx.work.impl.constraints.ConstraintsState;
import androidx.work.impl.model.WorkSpec;

/**
 * Callback, который получает состояние ограничений для задачи.
 */
public interface ConstraintsListener {
    void onConstraintsChanged(WorkSpec workSpec, ConstraintsState constraintState);
}
