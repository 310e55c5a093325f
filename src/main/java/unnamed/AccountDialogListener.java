/*
 * Routes a click in an account dialog by the index of the chosen item: account rows open that
 * account's status screen, and two indices held in shared atomic values open sign-in or a login
 * request. The atomics are read at click time, so they may be set after the listener is built.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.elderix.intandroid.ui.login.GoogleAccountSelector;
import com.elderix.intandroid.ui.settings.AccountStatus;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class AccountDialogListener implements DialogInterface.OnClickListener {
	private Activity activity;
	private List accounts;
	private AtomicInteger signInIndex;
	private AtomicBoolean fntEnabled;
	private AtomicInteger helpIndex;
	
	public AccountDialogListener(List accounts, Activity activity, AtomicInteger signInIndex, AtomicBoolean fntEnabled, AtomicInteger helpIndex) {
		this.accounts = accounts;
		this.activity = activity;
		this.signInIndex = signInIndex;
		this.fntEnabled = fntEnabled;
		this.helpIndex = helpIndex;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		// Account rows come first: with two accounts, items 0 and 1 open status screens and pass 0
		// or 1 as "account_num".
		if (which < accounts.size()) {
			final Intent intent = new Intent(activity, AccountStatus.class);
			intent.putExtra("account_num", which);
			activity.startActivity(intent);
		} else if (which == signInIndex.get()) {
			Intent intent;
			// With fntEnabled set and no premium, the purchase flow in Fnct mode replaces the
			// account picker.
			if (fntEnabled.get() && !PremiumState.instance.isPremium()) {
				intent = AppUtils.createIapIntent(activity, StartMode.Fnct);
				activity.startActivity(intent);
			} else {
				intent = new Intent(activity, GoogleAccountSelector.class);
				activity.startActivity(intent);
			}
		} else if (which == helpIndex.get()) {
			FacebookManager.INSTANCE.requireLogin(activity, null);
		}
	}
}
