/*
 * Shows a Facebook login button in one of two layouts, chosen by a fragment argument, and on click
 * queues a profile fetch through FacebookManager. On success, the Facebook identity and access
 * token are written into the XMPP service's SIP account, creating and registering that account if
 * none exists. Each non-null Google session is then removed, accounts are saved and the hosting
 * activity is told to reset auth. On failure, permissions are deleted, the SDK logs out and a
 * toast is shown, while activity results are forwarded to FacebookManager.
 */
package com.elderix.intandroid.amzlogin.loginscreens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.util.Arrays;
import java.util.List;

import unnamed.Account2;
import unnamed.AccountInfoImpl;
import unnamed.AccountManager2;
import unnamed.AccountSession;
import unnamed.AppSettings;
import unnamed.Callback2;
import unnamed.EventTracker2;
import unnamed.FacebookManager;
import unnamed.UserProfile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookLoginFragment extends Fragment {

	static final Logger log = LoggerFactory.getLogger(FacebookLoginFragment.class);

	// "sign_in_or_up" value that selects the plain sign-in layout and skips event tracking
	public static int signInMode = 5;

	/**
	 * Set in onCreate and used by the success callback, so the hosting activity must implement
	 * Callback2 or the cast there throws ClassCastException.
	 */
	Callback2 host = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		host = (Callback2) getActivity();

		FacebookSdk.sdkInitialize(ElderixApplication.getAppContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// getArguments() must be non-null here; a missing key yields 0, which differs from
		// signInMode (5), so the start layout is used and click tracking runs.
		final int signMode = getArguments().getInt("sign_in_or_up", 0);
		View aView;
		if (signMode==signInMode) {
			aView = inflater.inflate(R.layout.amz_fb_login, container, false);
		} else {
			aView = inflater.inflate(R.layout.amz_fb_login_start, container, false);
		}
		LoginButton loginButton = (LoginButton) aView.findViewById(R.id.authButton);

		loginButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.fb_f_logo__white_29, 0, 0, 0);
		loginButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(
				R.dimen.com_tktn_facebook_loginview_compound_drawable_padding));
		int pad = getResources().getDimensionPixelSize(
				R.dimen.com_tktn_facebook_loginview_padding_left);
		loginButton.setPadding(pad, pad, pad, pad);

		// Makes the SDK start its login activity from this fragment, so the result arrives in this
		// fragment's onActivityResult.
		loginButton.setFragment(this);

		loginButton.setReadPermissions(Arrays.asList(
				FacebookManager.READ_PERMISSIONS));

		FacebookManager.INSTANCE.initialize();

		loginButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View v) {

				// Initializes the SDK again at click time if it is not initialized, repeating the
				// FacebookManager setup that depends on it.
				if (!FacebookSdk.isInitialized()) {
					FacebookSdk.sdkInitialize(ElderixApplication.getAppContext());

					FacebookManager.INSTANCE.initialize();
				}

				FacebookManager.INSTANCE.queueProfileFetch(getActivity(),
						// on success: store the Facebook credentials and drop the google accounts
						new Runnable() {
							public final void run() {

								XmppService service = ElderixApplication.getXmppService();

								final AccountSession world = service.getSipWorld();
								// A null world leaves sipAccount null, which takes the branch that
								// creates a new account.
								Account2 sipAccount = world != null ? world.login : null;

								if (sipAccount == null) {
									final String googleEmail = UserProfile.INSTANCE.getEmail();
									final String gsub = UserProfile.INSTANCE.getUserId();
									final String accessToken = FacebookManager.getAccessToken();
									// Arguments go in this order: profile email, profile user id,
									// then access token; the account is marked dirty and
									// registered so the save below persists it.
									sipAccount = new AccountInfoImpl(googleEmail, gsub, accessToken);
									sipAccount.setDirty(true);
									AccountManager2.INSTANCE.addAccount(sipAccount);
									EventTracker2.instance.trackWithMixpanel(getActivity(),
											"username", UserProfile.INSTANCE.getEmail());

								} else {
									// An existing account is overwritten in place: key gets the
									// email, username is cleared, password gets the user id and
									// email gets the access token.
									sipAccount.setKey(UserProfile.INSTANCE.getEmail());
									sipAccount.setUsername(null);
									sipAccount.setPassword(UserProfile.INSTANCE.getUserId());
									sipAccount.setEmail(FacebookManager.getAccessToken());
								}

								List<AccountSession> googleWorlds = service.getGoogleWorlds();
								log.info("delete: number of google worlds : {}", googleWorlds.size());

								// Null entries are skipped; each other session is removed with the
								// flag false.
								for (AccountSession account : googleWorlds) {
									if (account != null) {
										Account2 login = account.login;
										log.info("deleting google account for user={}", login.getUsername());
										service.removeWorldWithRestart(account, false);
									}
								}

								// Runs after both the account update and the removals, so the
								// saved state reflects both.
								AccountManager2.INSTANCE.save();

								host.onAuthReset();

								// Called last, with the profile email, after the host has been
								// notified.
								ElderixApplication
										.ensureTktnAccount(getActivity(),
												UserProfile.INSTANCE.getEmail(), "");
							}
						},
						// on failure: revoke permissions, log out and tell the user
						new Runnable() {
							public final void run() {
								// Logout runs only in the deletePermissions callback, while the
								// toast below is shown at once without waiting for it.
								FacebookManager.INSTANCE.deletePermissions(getActivity(), new Runnable() {
									@Override
									public void run() {
										FacebookManager.logout();
									}
								}, null);

								Toast.makeText(getActivity(), "Failed to login to Facebook", Toast.LENGTH_LONG)
										.show();
							}
						});
				// Runs on every click outside sign-in mode, right after the fetch is queued and
				// whatever its outcome.
				if (signMode!=signInMode) {
					EventTracker2.instance.trackWithMixpanel(getActivity(), "appId", AppSettings.getAppId(), "type",
							"facebook");
					EventTracker2.instance.track(getActivity(), "fb-login");
				}
			}
		});

		return aView;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Without this forwarding, FacebookManager never sees the login result delivered to this
		// fragment.
		FacebookManager.INSTANCE.handleActivityResult(
				getActivity(), requestCode, resultCode, data);
	}
}
