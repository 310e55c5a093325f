package unnamed;

/**
 * Receives results of in-app billing requests.
 */
public interface InAppBillingListener {

	/**
	 * Called when product details have been loaded.
	 */
	void onDetailsLoaded();

	/**
	 * Called when a purchase has been consumed.
	 */
	void onPurchased();
}
