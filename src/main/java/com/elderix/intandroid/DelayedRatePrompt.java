/*
 * Shows the end-style rate prompt, posted three seconds after an rt.bg.chnce message. It skips the
 * prompt if the app is already rated or AdConsent is granted, since either may have changed during
 * the delay.
 */
package com.elderix.intandroid;

import unnamed.AdConsent;
import unnamed.AppSettings;

final class DelayedRatePrompt implements Runnable {
    private ElderixTabsMain activity;

    DelayedRatePrompt(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!(AppSettings.instance.appRated || AdConsent.instance.granted)) {
            activity.promptRateIfNeeded(true);
        }
    }
}
