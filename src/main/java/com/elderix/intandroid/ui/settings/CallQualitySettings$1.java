package com.elderix.intandroid.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.AudioQuality;
import unnamed.PremiumState;
import unnamed.StartMode;

/**
 * Wi-Fi compression picker. Rows 0 to 2 follow R.array.compress; the highest quality needs
 * premium.
 */
final class CallQualitySettings$1 implements DialogInterface.OnClickListener {
    private CallQualitySettings settings;
    private AppSettings prefs;

    CallQualitySettings$1(CallQualitySettings set, AppSettings prefs) {
        this.settings = set;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        switch (which) {
            case 0:
                this.prefs.setCompressionWifi(AudioQuality.No);
                break;
            case 1:
                this.prefs.setCompressionWifi(AudioQuality.Standard);
                break;
            case 2:
                PremiumState premium = PremiumState.instance;
                // Without premium the upgrade screen opens and the dialog closes with the stored
                // setting unchanged.
                if (!premium.isPremiumActive()) {
                    Intent upg = AppUtils.createIapIntent(this.settings, StartMode.Fnct);
                    this.settings.startActivity(upg);
                    di.dismiss();
                    return;
                }
                this.prefs.setCompressionWifi(AudioQuality.HighQuality);
                break;
        }
        di.dismiss();
        this.settings.getListView().invalidateViews();
    }
}
