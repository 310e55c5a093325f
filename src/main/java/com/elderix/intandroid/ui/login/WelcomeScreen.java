/*
 * Shows the sign-in choices and a start button, hides each sign-in section once an account of that
 * type exists, and closes itself when a Google or SipElderix account is present. onResume and
 * onActivityResult both rebuild the sections from the accounts in AccountManager2.INSTANCE, so the
 * screen updates when the user returns from the Google selector or the Facebook flow. Facebook
 * sign-in also refreshes through a runnable handed to FacebookManager. The start button records an
 * analytics event, opens the main tabs and finishes this screen.
 */
package com.elderix.intandroid.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.R;
import com.elderix.intandroid.base.activity.ElderixActivity;

import unnamed.AccountManager2;
import unnamed.Account2;
import unnamed.ActivityThemer;
import unnamed.AnalyticsTracker;
import unnamed.AppFont;
import unnamed.FacebookManager;

/**
 * Entry screen offering Google and Facebook sign-in; it closes itself once a Google or
 * SipElderix account exists.
 */
public class WelcomeScreen extends ElderixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityThemer.lockOrientation(this);
		
		setContentView(R.layout.welcome);
		getParent();
		
		// Each listener holds this activity so its click can start activities from it or call back
		// into it.
		Button google = (Button) findViewById(R.id.loginWithGoogle);
		google.setOnClickListener(new GoogleLoginClickListener(this));

		Button facebook = (Button) findViewById(R.id.loginWithFacebook);
		facebook.setOnClickListener(new FacebookLoginClickListener(this));

		Button startusing = (Button) findViewById(R.id.startUsing);
		startusing.setOnClickListener(new StartUsingClickListener(this));
		
		// Buttons use the regular face and the caption texts use semibold.
		startusing.setTypeface(AppFont.regular.getTypeface(this));
		facebook.setTypeface(AppFont.regular.getTypeface(this));
		google.setTypeface(AppFont.regular.getTypeface(this));
		TextView info = (TextView) findViewById(R.id.start_using_text);
		info.setTypeface(AppFont.semibold.getTypeface(this));
		info = (TextView) findViewById(R.id.login_with_google_text);
		info.setTypeface(AppFont.semibold.getTypeface(this));
		info = (TextView) findViewById(R.id.login_with_facebook_text);
		info.setTypeface(AppFont.semibold.getTypeface(this));

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The Google selector is started without asking for a result, so an account it adds is
		// only noticed here; this refresh may call finish() at once.
		refreshSectionVisibility();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Scans every account once and sets three flags that drive the sections. With only a Facebook
	 * account, the Facebook section is hidden, Google stays visible, start is shown and the screen
	 * stays open. With no accounts, both sign-in sections show and start is hidden.
	 */
	final void refreshSectionVisibility(){
		ViewGroup g = (ViewGroup) findViewById(R.id.sectionGoogle);
		ViewGroup f = (ViewGroup) findViewById(R.id.sectionFacebook);
		ViewGroup st = (ViewGroup) findViewById(R.id.sectionStart);

		boolean hasFacebook = false;
		boolean hasElderix = false;
		boolean hasGoogle = false;
		
		// Account types other than the three matched below leave every flag unchanged.
		for (Account2 account : AccountManager2.INSTANCE.getAccounts()) {
			switch (account.getType()) {
			case Facebook:
				hasFacebook = true;
				break;
			case Google:
				hasGoogle = true;
				break;
			case SipElderix:
				hasElderix = true;
				break;
			}
		}

		f.setVisibility(hasFacebook ? View.GONE : View.VISIBLE);
		g.setVisibility(hasGoogle ? View.GONE : View.VISIBLE);
		// The start section appears only after a Facebook or Google account exists.
		st.setVisibility((hasFacebook || hasGoogle) ? View.VISIBLE : View.GONE);
		
		// A Google or SipElderix account ends this screen; Facebook alone keeps it open so
		// Google stays offered.
		if (hasGoogle || hasElderix) {
			finish();
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// FacebookManager handles the result before the refresh, so an account it records is
		// counted by that refresh.
		FacebookManager.INSTANCE.handleActivityResult(this, requestCode, resultCode, data);
		
		refreshSectionVisibility();
				
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected final boolean allowBackPress() {
		// Gives false to the base activity's back-press check, unlike AttachmentViewer, which
		// gives true.
		return false;
	}

	static final class GoogleLoginClickListener implements View.OnClickListener {
		GoogleLoginClickListener(WelcomeScreen screen)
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

	static final class FacebookLoginClickListener implements View.OnClickListener {
		FacebookLoginClickListener(WelcomeScreen screen)
		{
			this.screen = screen;
		}

	    @Override
	    public final void onClick(View view) {
	    	// FacebookManager receives a runnable that re-runs refreshSectionVisibility on this
	    	// screen when it invokes it.
	    	FacebookManager.INSTANCE.requireLogin(screen, new RefreshSectionsRunnable(this));
	    }
	    final WelcomeScreen screen;

		/**
		 * Reaches the activity through the outer listener's screen field rather than holding it
		 * directly.
		 */
		static final class RefreshSectionsRunnable implements Runnable {
			RefreshSectionsRunnable(FacebookLoginClickListener v2)
			{
				this.parent = v2;
			}
			@Override
			public final void run(){
				parent.screen.refreshSectionVisibility();
			}
			private FacebookLoginClickListener parent;
		}
	}

	static final class StartUsingClickListener implements View.OnClickListener {
		StartUsingClickListener(WelcomeScreen screen)
		{
			this.screen = screen;
		}

		@Override
	    public final void onClick(View v){
	        AnalyticsTracker.instance.trackWithContext(screen.getBaseContext(), "Start");
		    ElderixApplication.startTabsMain(screen);
		    // Finishing after the tabs start removes this screen from the back stack, so back from
		    // the tabs does not return here.
		    screen.finish();
	    }
		private WelcomeScreen screen;
	}
}
