/*
 * Account authenticator whose only active operation is adding an account. addAccount answers with
 * a bundle holding an intent for the login form activity, with the system's authenticator response
 * attached as an extra for the form to use. Every other operation returns null.
 */
package unnamed;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginForm;

public final class ElderixAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * Context used to build the login intent in addAccount.
	 */
	private final Context context;

	public ElderixAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		// Returning KEY_INTENT rather than account data makes AccountManager launch that activity
		// for the user; the action string marks the intent as a login request.
		final Bundle result = new Bundle();
		final Intent dialog = new Intent(context, AmazonLoginForm.class);
		dialog.setAction("com.elderix.intandroid.auth.LOGIN");
		dialog.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		result.putParcelable(AccountManager.KEY_INTENT, dialog);
		return result;
	}

	@Override
	public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public final String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public final Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		return null;
	}
}
