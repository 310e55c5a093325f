/*
 * Refreshes a ProgressListAdapter's list, closes its progress dialog if it is showing, and clears
 * its pending flag.
 */
package unnamed;

final class DismissProgressTask implements Runnable {
	private ProgressListAdapter<?> adapter;
	
	DismissProgressTask(final ProgressListAdapter<?> adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public final void run() {
		adapter.notifyDataSetChanged();
		if (adapter.dialogShowing && (adapter.progressDialog != null)) {
			try {
				adapter.progressDialog.dismiss();
			} catch (final Exception ex) { }
			// The dialog is marked hidden even when dismiss threw, since that exception is
			// ignored.
			adapter.dialogShowing = false;
		}
		adapter.pending = false;
	}
}
