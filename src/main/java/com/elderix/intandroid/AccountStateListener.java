package com.elderix.intandroid;

import unnamed.ConnectionEvent;
import unnamed.EventListener;
import unnamed.SubscriptionState;

/**
 * A {@link EventListener} which calls the activity's {@code routeAccountState()} on SubscriptionState events.
 */
final class AccountStateListener implements EventListener<SubscriptionState> {
    private ElderixTabsMain activity;

    AccountStateListener(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onEvent(String event, ConnectionEvent info) {
        activity.routeAccountState();
    }
}
