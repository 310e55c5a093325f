/*
 * OK button that showAlert uses when it is given an intent, such as the update store link. It
 * starts that intent from the activity, then dismisses the dialog.
 */
package com.elderix.intandroid;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenIntentListener implements DialogInterface.OnClickListener {
    private ElderixTabsMain activity;
    private Intent intent;

    OpenIntentListener(ElderixTabsMain activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startActivity(intent);
        dialog.dismiss();
    }
}
