/*
 * Receives the outcome of a registration request on the UI thread, through the notifier runnables.
 */
package unnamed;

public interface RegistrationListener {
	abstract void onSuccess(RegistrationResult result);
	abstract void onError(RegistrationResult result);
}
