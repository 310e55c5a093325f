/*
 * Registered on CallHistory for unread-changed in onCreate and removed in onDestroy. Each event
 * makes the activity recount and redraw its calls and messages badges.
 */
package com.elderix.intandroid;

import unnamed.CallHistory;
import unnamed.ConnectionEvent;
import unnamed.BunchListener;

/**
 * A {@link BunchListener} which refreshes the unread badges after CallHistory change.
 */
final class UnreadBadgeListener implements BunchListener<CallHistory> {
    private ElderixTabsMain activity;

    UnreadBadgeListener(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onEvent(String event, ConnectionEvent info) {
        activity.refreshBadges();
    }
}
