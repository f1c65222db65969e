/*
 * One View.OnClickListener class serves many AdultActivity buttons. The id given at construction
 * selects which static AdultActivity handler receives the activity and the clicked view. Ids 0
 * through 18 each map to one named handler, and any other id falls through to onTabSelect. Adding
 * a handler means adding a new case and passing its id where the listener is created. Renumbering
 * an existing case would silently send buttons that use that id to a different handler.
 */
package app.policy;

import android.view.View;

import com.dorrabex.dpc.AdultActivity;

public final class AdultButtonClickListener implements View.OnClickListener {
    public final int id;
    public final AdultActivity activity;

    /**
     * The id is fixed for the listener's lifetime, so an instance always calls the same handler.
     */
    public AdultButtonClickListener(AdultActivity adultActivity, int id) {
        this.id = id;
        this.activity = adultActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids are not range-checked. A negative or unknown id quietly reaches onTabSelect instead
        // of failing, so a wrong id shows up only as wrong behaviour on screen.
        switch (this.id) {
            case 0:
                AdultActivity.onSignUpTapped(this.activity, view);
                break;
            case 1:
                AdultActivity.onScreenFilterEnabled(this.activity, view);
                break;
            case 2:
                AdultActivity.onScreenFilterTestTapped(this.activity, view);
                break;
            case 3:
                AdultActivity.onAccessibilitySettingsTapped(this.activity, view);
                break;
            case 4:
                AdultActivity.onFilterTodayTapped(this.activity, view);
                break;
            case 5:
                AdultActivity.onUpdateCheckTapped(this.activity, view);
                break;
            case 6:
                AdultActivity.onCreditsTapped(this.activity, view);
                break;
            case 7:
                AdultActivity.onDetailsTapped(this.activity, view);
                break;
            case 8:
                AdultActivity.onFaceBlurTapped(this.activity, view);
                break;
            case 9:
                AdultActivity.onBlockAppTapped(this.activity, view);
                break;
            case 10:
                AdultActivity.onHaveAccountTapped(this.activity, view);
                break;
            case 11:
                AdultActivity.onEmailConfirmedTapped(this.activity, view);
                break;
            case 12:
                AdultActivity.onTryOutTapped(this.activity, view);
                break;
            case 13:
                AdultActivity.onAccountTabTapped(this.activity, view);
                break;
            case 14:
                AdultActivity.onAppStoreTapped(this.activity, view);
                break;
            case 15:
                AdultActivity.onCheckProtectionTapped(this.activity, view);
                break;
            case 16:
                AdultActivity.onBlockCategoryTapped(this.activity, view);
                break;
            case 17:
                AdultActivity.onCheckNowTapped(this.activity, view);
                break;
            case 18:
                AdultActivity.onKioskTapped(this.activity, view);
                break;
            // This is the default rather than a numbered case, so it also catches every id from 19
            // upward and every negative id.
            default:
                AdultActivity.onTabSelect(this.activity, view);
                break;
        }
    }
}
