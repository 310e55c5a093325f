package com.elderix.intandroid.ui.login;

import android.view.View;

import unnamed.FacebookManager;

/**
 * Requests Facebook login and passes a callback that refreshes the welcome sections once it
 * completes.
 */
final class WelcomeScreen$2 implements View.OnClickListener {
	WelcomeScreen$2(WelcomeScreen screen)
	{
		this.screen = screen;
	}

    @Override
    public final void onClick(View view) {
    	FacebookManager.INSTANCE.requireLogin(screen, new WelcomeScreen$2$1(this));
    }
    final WelcomeScreen screen;
}
