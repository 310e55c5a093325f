// Stand-in for the Facebook SDK's com.facebook.AccessToken (Facebook login is not rebuilt).
// Tokens are made by the LoginManager stand-in for the account the run names (-Dfacebook.user.*).
package com.facebook;

import java.util.Collections;
import java.util.Set;

/** A Facebook access token: the token string, the user it belongs to and its permissions. */
public final class AccessToken {
	private static AccessToken current;

	private final String token;
	private final String userId;
	private final Set<String> permissions;
	private final Set<String> declinedPermissions;

	public AccessToken(String token, String userId, Set<String> permissions, Set<String> declinedPermissions) {
		this.token = token;
		this.userId = userId;
		this.permissions = Collections.unmodifiableSet(permissions);
		this.declinedPermissions = Collections.unmodifiableSet(declinedPermissions);
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public Set<String> getDeclinedPermissions() {
		return declinedPermissions;
	}
}
