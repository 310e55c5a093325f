/*
 * Callback that is handed a single ContactPoint.
 */
package unnamed;

public interface ContactCallback {
	void onContact(ContactPoint cp);
}
