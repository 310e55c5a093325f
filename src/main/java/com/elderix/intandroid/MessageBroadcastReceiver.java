/*
 * Receives the MESSAGE_TO_USER broadcast registered in onCreate. It shows the broadcast's MESSAGE
 * string extra in the activity's untitled one-button alert.
 */
package com.elderix.intandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MessageBroadcastReceiver extends BroadcastReceiver {
    private ElderixTabsMain activity;

    MessageBroadcastReceiver(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("com.elderix.service.xmpp.MESSAGE");
        activity.showMessageAlert(message);
    }
}
