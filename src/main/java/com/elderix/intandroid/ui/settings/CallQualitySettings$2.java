package com.elderix.intandroid.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.AudioQuality;
import unnamed.PremiumState;
import unnamed.StartMode;

/**
 * Cellular compression picker; same rows and premium rule as CallQualitySettings$1.
 */
final class CallQualitySettings$2 implements DialogInterface.OnClickListener {
    private CallQualitySettings settings;
    private AppSettings prefs;

    CallQualitySettings$2(CallQualitySettings settings, AppSettings prefs) {
        this.settings = settings;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        switch (which) {
            case 0:
                this.prefs.setCompression3g(AudioQuality.No);
                break;
            case 1:
                this.prefs.setCompression3g(AudioQuality.Standard);
                break;
            case 2:
                final PremiumState premium = PremiumState.instance;
                // Without premium nothing is saved; the dialog closes after the upgrade screen
                // opens.
                if (!premium.isPremiumActive()) {
                    Intent upgrade = AppUtils.createIapIntent(this.settings, StartMode.Fnct);
                    this.settings.startActivity(upgrade);
                    di.dismiss();
                    return;
                }
                this.prefs.setCompression3g(AudioQuality.HighQuality);
                break;
        }
        di.dismiss();
        this.settings.getListView().invalidateViews();
    }
}
