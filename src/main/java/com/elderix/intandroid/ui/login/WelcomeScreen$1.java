package com.elderix.intandroid.ui.login;

import android.content.Intent;
import android.view.View;

/**
 * Opens the Google account picker; visibility is refreshed on return through onResume.
 */
final class WelcomeScreen$1 implements View.OnClickListener {
	WelcomeScreen$1(WelcomeScreen screen)
	{
		this.screen = screen;
	}
	@Override
    public final void onClick(View v){
        Intent intent = new Intent(screen, GoogleAccountSelector.class);
        screen.startActivity(intent);
    }

	private WelcomeScreen screen;
}
