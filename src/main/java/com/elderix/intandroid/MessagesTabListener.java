/*
 * Attached to the phone calls tab (index 1). Selecting or reselecting it clears the unread
 * notification through the activity, while unselecting does nothing. Badge counts are updated
 * separately by UnreadBadgeListener.
 */
package com.elderix.intandroid;

import android.app.ActionBar;
import android.app.FragmentTransaction;

final class MessagesTabListener implements ActionBar.TabListener {
    private ElderixTabsMain activity;

    MessagesTabListener(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        activity.clearUnreadNotification();
    }

    @Override
    public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        activity.clearUnreadNotification();
    }
}
