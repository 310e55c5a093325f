// Stand-in for Facebook Audience Network's com.facebook.ads.AdError (the ad network is not rebuilt).
package com.facebook.ads;

/** Why an ad request failed. */
public final class AdError {
	private final int errorCode;
	private final String errorMessage;

	public AdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
