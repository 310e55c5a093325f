/*
 * Sync adapter that hands each sync to ContactsSyncAdapterService.performSync for the given
 * account and authority. A cancellation thrown by that call is swallowed, so onPerformSync returns
 * normally. onSyncCanceled clears the service's completed and enabled flags before the framework's
 * own cancel handling runs.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.elderix.intandroid.amzlogin.loginscreens.auth.ContactsSyncAdapterService;

public final class SyncAdapter extends AbstractThreadedSyncAdapter {
	private final Context context;

	public SyncAdapter(Context context) {
		super(context, true /* autoInitialize */);
		this.context = context;
	}

	@Override
	public final void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		try {
			ContactsSyncAdapterService.performSync(context, account, authority);
		} catch (OperationCanceledException e) {
		}
	}

	@Override
	public final void onSyncCanceled() {
		ContactsSyncAdapterService.syncCompleted = false;
		ContactsSyncAdapterService.syncEnabled = false;
		super.onSyncCanceled();
	}
}
