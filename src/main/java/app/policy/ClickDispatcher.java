/*
 * View click listener with four untyped slots whose meaning depends on the id. The cases cover an
 * account form, a filter check, a screen-lock schedule, or a kiosk launcher entry.
 */
package app.policy;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorrabex.dpc.AdultActivity;
import com.dorrabex.dpc.KioskActivity;

public final class ClickDispatcher implements View.OnClickListener {
    public final int id;
    public final KeyEvent.Callback owner;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Each slot's runtime type must match the case chosen by the id, or onClick throws
     * ClassCastException.
     */
    public ClickDispatcher(KeyEvent.Callback owner, Object first, Object second, Object third, int id) {
        this.id = id;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 2 treat owner as an AdultActivity. Any other id treats owner as a
        // LinearLayout and reads the KioskActivity from first, the Intent from second and the
        // ApplicationInfo from third.
        switch (this.id) {
            case 0:
                AdultActivity.onAccountFormSubmit((AdultActivity) this.owner, (EditText) this.first, (EditText) this.second, (EditText) this.third, view);
                break;
            case 1:
                AdultActivity.onFilterTestSiteClick((AdultActivity) this.owner, (String) this.first, (String) this.second, (PolicyParser) this.third, view);
                break;
            case 2:
                AdultActivity.onPickNightWindowClick((AdultActivity) this.owner, (String) this.first, (NightWindow) this.second, (String) this.third, view);
                break;
            default:
                KioskActivity.onAppRowClick((LinearLayout) this.owner, (KioskActivity) this.first, (Intent) this.second, (ApplicationInfo) this.third, view);
                break;
        }
    }
}
