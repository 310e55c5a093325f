/*
 * Shows a one-button alert with the buy_phone_open_error text on the activity's context.
 * routeAccountState hands it as a Runnable to BWIAPDialog.launch together with the buy-phone
 * purchase mode.
 */
package com.elderix.intandroid;

import android.app.AlertDialog;

/**
 * A {@link Runnable} which shows an {@link AlertDialog} to inform the user
 * that phone purchase failed.
 */
final class BuyPhoneErrorTask implements Runnable {
    private ElderixTabsMain activity;

    BuyPhoneErrorTask(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.buy_phone_open_error));
        // OK has no listener, so tapping it just dismisses the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }
}
