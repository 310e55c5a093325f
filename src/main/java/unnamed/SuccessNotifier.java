/*
 * UI-thread runnable that passes a possibly null result to onSuccess on the registrar's current
 * listener, and does nothing if none is set.
 */
package unnamed;

final class SuccessNotifier implements Runnable {
	private SipRegistrar owner;
	private RegistrationResult result;

	SuccessNotifier(SipRegistrar owner, RegistrationResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public final void run() {
		if (owner.listener != null)
			owner.listener.onSuccess(result);
	}
}
