// Stand-in for the Facebook SDK's com.facebook.FacebookCallback (Facebook login is not rebuilt).
package com.facebook;

/** Outcome of a Facebook operation such as a login. */
public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
