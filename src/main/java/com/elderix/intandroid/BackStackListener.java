/*
 * Reacts to each back stack change in three steps. The top fragment first redraws its action bar.
 * Then the activity shows or hides its main and detail containers for the new depth, and rebuilds
 * the options menu.
 */
package com.elderix.intandroid;

import android.app.FragmentManager;

import unnamed.LifecycleListener;

final class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    private ElderixTabsMain activity;

    BackStackListener(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackStackChanged() {
        // Every fragment returned here must implement LifecycleListener. A null fragment only
        // skips the action bar step.
        LifecycleListener listener = (LifecycleListener) activity.getCurrentFragment();
        if (listener != null) {
            listener.updateActionBar();
        }
        activity.updateContainerVisibility();
        activity.invalidateOptionsMenu();
    }
}
