// Stand-in for the Facebook SDK's com.facebook.login.LoginResult (Facebook login is not rebuilt).
package com.facebook.login;

import com.facebook.AccessToken;

/** A successful login: the new access token. */
public final class LoginResult {
	private final AccessToken accessToken;

	public LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
