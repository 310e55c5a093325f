/*
 * Runnable that tears down the account's parked call, then re-issues startCall with the arguments
 * held by the CallStatusListener.
 */
package unnamed;

public final class PendingCallTask implements Runnable {

	private CallStatusListener pending;

	public PendingCallTask(CallStatusListener call) {
		super();
		this.pending = call;
	}

	@Override
	public final void run() {
		pending.account.clearPendingStatus();
		pending.account.startCall(pending.from, pending.to, pending.callback);
	}

}
