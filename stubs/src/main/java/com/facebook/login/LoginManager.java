// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (Facebook login is not rebuilt).
// A login signs in the one account the run names with system properties:
//   -Dfacebook.user.id=<id>          the account; without it every login is cancelled
//   -Dfacebook.user.token=<token>    the access token handed out (default: a new random one per login)
//   -Dfacebook.user.declined=<p1,p2> permissions the account declines (default: none)
// The profile fields the Graph stand-in answers are in com.facebook.GraphRequest.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Logs the user in to Facebook and out again; the outcome goes to the registered callback. */
public final class LoginManager {
	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	/**
	 * Signs in the named account on the main thread, makes its token current and reports success;
	 * with no account named the login is reported cancelled.
	 */
	public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FacebookCallback<LoginResult> cb = callback;
				String userId = System.getProperty("facebook.user.id");
				if (userId == null) {
					if (cb != null) {
						cb.onCancel();
					}
					return;
				}
				Set<String> declined = new HashSet<String>();
				for (String permission : System.getProperty("facebook.user.declined", "").split(",")) {
					if (permission.trim().length() > 0) {
						declined.add(permission.trim());
					}
				}
				Set<String> granted = new HashSet<String>(permissions);
				granted.removeAll(declined);
				String token = System.getProperty("facebook.user.token", UUID.randomUUID().toString());
				AccessToken accessToken = new AccessToken(token, userId, granted, declined);
				AccessToken.setCurrentAccessToken(accessToken);
				if (cb != null) {
					cb.onSuccess(new LoginResult(accessToken));
				}
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
