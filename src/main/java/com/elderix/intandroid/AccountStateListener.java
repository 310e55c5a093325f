/*
 * Forwards every UserSettings notification to the held activity's routeAccountState, whatever the
 * event name or payload, so that account routing runs again after the settings change.
 */
package com.elderix.intandroid;

import unnamed.ConnectionEvent;
import unnamed.BunchListener;
import unnamed.UserSettings;

/**
 * A {@link BunchListener} which calls the activity's {@code routeAccountState()} on UserSettings events.
 */
final class AccountStateListener implements BunchListener<UserSettings> {
    private ElderixTabsMain activity;

    AccountStateListener(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onEvent(String event, ConnectionEvent info) {
        activity.routeAccountState();
    }
}
