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
    public final int $r8$classId;
    public final KeyEvent.Callback this$0;
    public final Object $anchor;
    public final Object $d;
    public final Object $view;

    /**
     * Each slot's runtime type must match the case chosen by the id, or onClick throws
     * ClassCastException.
     */
    public ClickDispatcher(KeyEvent.Callback callback, Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.this$0 = callback;
        this.$anchor = obj;
        this.$d = obj2;
        this.$view = obj3;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 2 treat this$0 as an AdultActivity. Any other id treats this$0 as a
        // LinearLayout and reads the KioskActivity from $anchor, the Intent from $d and the
        // ApplicationInfo from $view.
        switch (this.$r8$classId) {
            case 0:
                AdultActivity.onAccountFormSubmit((AdultActivity) this.this$0, (EditText) this.$anchor, (EditText) this.$d, (EditText) this.$view, view);
                break;
            case 1:
                AdultActivity.onFilterTestSiteClick((AdultActivity) this.this$0, (String) this.$anchor, (String) this.$d, (PolicyParser) this.$view, view);
                break;
            case 2:
                AdultActivity.onPickNightWindowClick((AdultActivity) this.this$0, (String) this.$anchor, (NightWindow) this.$d, (String) this.$view, view);
                break;
            default:
                KioskActivity.onAppRowClick((LinearLayout) this.this$0, (KioskActivity) this.$anchor, (Intent) this.$d, (ApplicationInfo) this.$view, view);
                break;
        }
    }
}
