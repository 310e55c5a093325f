package com.elderix.intandroid.ui.login;

import android.view.View;

import com.elderix.intandroid.ElderixApplication;

import unnamed.AnalyticsTracker;

/**
 * Records a "Start" analytics event, opens the main tabs, then closes the welcome screen so back
 * does not return here.
 */
final class WelcomeScreen$3 implements View.OnClickListener {
	WelcomeScreen$3(WelcomeScreen screen)
	{
		this.screen = screen;
	}

	@Override
    public final void onClick(View v){
        AnalyticsTracker.instance.trackWithContext(screen.getBaseContext(), "Start");
	    ElderixApplication.startTabsMain(screen);
	    screen.finish();
    }
	private WelcomeScreen screen;
}
