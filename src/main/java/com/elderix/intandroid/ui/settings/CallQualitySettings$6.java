package com.elderix.intandroid.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elderix.intandroid.R;

import unnamed.AppSettings;
import unnamed.DialogBuilders;
import unnamed.ProximityMode;

/**
 * Proximity mode picker. Row 0 is hardware, row 1 software, and every other index counts as none.
 */
final class CallQualitySettings$6 implements DialogInterface.OnClickListener {
    final CallQualitySettings settings;
    final AppSettings prefs;

    CallQualitySettings$6(final CallQualitySettings set, final AppSettings prefs) {
        this.settings = set;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        final ProximityMode nextPrivacy;
        switch (which) {
            case 0:
                nextPrivacy = ProximityMode.HARDWARE;
                break;
            case 1:
                nextPrivacy = ProximityMode.SOFTWARE;
                break;
            default:
                nextPrivacy = ProximityMode.NONE;
                break;
        }

        // Hardware mode is not saved right away. A confirmation dialog opens first and saves only
        // on OK; Cancel keeps the old mode, and the picker dialog stays open.
        if (nextPrivacy == ProximityMode.HARDWARE) {
            final AlertDialog.Builder bldIcs = DialogBuilders.newBuilder(this.settings);
            bldIcs.setTitle(R.string.enable_proximity_sensor);
            bldIcs.setIcon(android.R.drawable.ic_dialog_info);
            bldIcs.setMessage(R.string.enable_proximity_sensor_explanation);
            bldIcs.setPositiveButton(android.R.string.ok, new CallQualitySettings$6$1(this));
            bldIcs.setNegativeButton(android.R.string.cancel, null);
            bldIcs.show();
        } else
        {
            this.prefs.setCallPrivacyMode(nextPrivacy);
            di.dismiss();
            settings.getListView().invalidateViews();
        }
    }
}
