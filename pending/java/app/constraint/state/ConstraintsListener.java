/*
 * Callback that receives a work item together with its current constraint event.
 */
package app.constraint.state;

import K.p_2;

/**
 * Callback, который получает состояние ограничений для задачи.
 */
public interface ConstraintsListener {
    void onConstraintsChanged(p_2 workSpec, BaseEvent constraintState);
}
