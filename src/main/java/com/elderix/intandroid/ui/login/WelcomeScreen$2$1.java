package com.elderix.intandroid.ui.login;

/**
 * Callback run after Facebook login, so the sections reflect the newly added account.
 */
final class WelcomeScreen$2$1 implements Runnable {
	WelcomeScreen$2$1(WelcomeScreen$2 v2)
	{
		this.parent = v2;
	}
	@Override
	public final void run(){
		parent.screen.refreshSectionVisibility();
	}
	private WelcomeScreen$2 parent;
}
