/*
 * Forwards the scan's cancel callback to StatusActivity.onScanCanceled without any state of its own.
 */
package app.policy;

import com.dorrabex.dpc.StatusActivity;
import com.google.android.gms.tasks.OnCanceledListener;

public final class StatusCallback implements OnCanceledListener {
    @Override
    public final void onCanceled() {
        StatusActivity.onScanCanceled();
    }
}
