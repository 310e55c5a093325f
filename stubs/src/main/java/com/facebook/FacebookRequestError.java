// Stand-in for the Facebook SDK's com.facebook.FacebookRequestError (the Graph API is not rebuilt).
package com.facebook;

/** The error of a failed Graph request, as the Graph API reports it (code and message). */
public final class FacebookRequestError {
	private final int errorCode;
	private final String errorMessage;

	public FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
	}
}
