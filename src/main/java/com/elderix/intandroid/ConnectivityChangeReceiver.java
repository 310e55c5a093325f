/*
 * Mirrors system connectivity broadcasts into AppSettings' pin state. It stores the network type
 * while a network is up and -1 when there is none.
 */
package com.elderix.intandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import unnamed.AppSettings;

final class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The tabs screen registers this receiver only for CONNECTIVITY_ACTION, so this test just
        // ignores any other action.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Either signal counts as offline: EXTRA_NO_CONNECTIVITY set to true, or a broadcast
            // that carries no network info.
            if (noConnectivity || netInfo == null) {
                AppSettings.instance.setPinState(-1);
            } else {
                // This is a ConnectivityManager TYPE_ constant such as TYPE_WIFI, stored
                // unchanged.
                int type = netInfo.getType();
                AppSettings.instance.setPinState(type);
            }
        }
    }
}
