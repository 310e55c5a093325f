/*
 * UI-thread runnable that passes a failure result to the registrar's current listener, read when
 * it runs, and does nothing if no listener is set.
 */
package unnamed;

final class RegistrationErrorNotifier implements Runnable {
	private SipRegistrar owner;
	private RegistrationResult result;

	RegistrationErrorNotifier(SipRegistrar owner, RegistrationResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public final void run() {
		if (owner.listener != null)
			owner.listener.onError(result);
	}
}
