/*
 * Phone-layout listener for the contacts tab. Leaving the tab brings the native ad bar back
 * through showSecondaryBarFor, while selecting or reselecting it changes nothing.
 */
package com.elderix.intandroid;

import android.app.ActionBar;
import android.app.FragmentTransaction;

final class ContactsTabListener implements ActionBar.TabListener {
    private ElderixTabsMain activity;

    ContactsTabListener(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        ElderixTabsMain.showSecondaryBarFor(activity);
    }

    /**
     * The bar is left as it is on selection; only the dialpad tab's MainTabListener hides it.
     */
    @Override
    public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
