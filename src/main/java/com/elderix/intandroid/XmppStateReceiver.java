/*
 * Registered only for new tktn accounts, for the service's ONLINE and OFFLINE broadcasts and for
 * connectivity changes. Every one of them redraws the status bar, and ONLINE also sends the last
 * location fix.
 */
package com.elderix.intandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ConnectivityBanner;
import unnamed.StringUtils;

/**
 * A {@link BroadcastReceiver} which updates the status bar on connection
 * changes and reports the current location once the service is online.
 */
final class XmppStateReceiver extends BroadcastReceiver {
    private ElderixTabsMain activity;

    XmppStateReceiver(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Uses the static current rather than the held activity, so the redraw reaches whichever
        // instance is live.
        ConnectivityBanner.updateStatusBar(ElderixTabsMain.current);
        if (StringUtils.areEqual(intent.getAction(), "com.elderix.service.xmpp.ONLINE")) {
            ElderixTabsMain.reportLocation();
        }
    }
}
