package com.elderix.intandroid.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elderix.intandroid.R;

import unnamed.AppSettings;
import unnamed.DialogBuilders;
import unnamed.RenderMode;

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
        final RenderMode nextPrivacy;
        switch (which) {
            case 0:
                nextPrivacy = RenderMode.HARDWARE;
                break;
            case 1:
                nextPrivacy = RenderMode.SOFTWARE;
                break;
            default:
                nextPrivacy = RenderMode.NONE;
                break;
        }

        // Hardware mode is not saved right away. A confirmation dialog opens first and saves only
        // on OK; Cancel keeps the old mode, and the picker dialog stays open.
        if (nextPrivacy == RenderMode.HARDWARE) {
            final AlertDialog.Builder bldIcs = DialogBuilders.createDialogBuilder(this.settings);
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
