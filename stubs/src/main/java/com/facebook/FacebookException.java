// Stand-in for the Facebook SDK's com.facebook.FacebookException (Facebook login is not rebuilt).
package com.facebook;

/** An error reported by the Facebook SDK. */
public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
