/*
 * Listens on AppSettings' change notifier, where the tabs screen registers it for TI-changed. On
 * each event it redraws the connectivity status bar of the current tabs activity, but only when
 * the account is a new tktn account.
 */
package com.elderix.intandroid;

import unnamed.AppSettings;
import unnamed.ConnectionEvent;
import unnamed.ConnectivityBanner;
import unnamed.BunchListener;
import unnamed.InfoChangedEvent;

/**
 * A {@link BunchListener} which updates the status bar on info changes.
 */
final class ConnectionStateListener implements BunchListener<InfoChangedEvent> {

    @Override
    public final void onEvent(String event, ConnectionEvent info) {
        if (AppSettings.instance.isNewTktnAccount()) {
            ConnectivityBanner.updateStatusBar(ElderixTabsMain.getInstance());
        }
    }
}
