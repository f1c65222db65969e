/*
 * Forwards the x0.d_2 callback e to StatusActivity.onCallback without any state of its own.
 */
package app.policy;

import com.dorrabex.dpc.StatusActivity;

public final class StatusCallback implements x0.d_2 {
    @Override
    public final void e() {
        StatusActivity.onCallback();
    }
}
