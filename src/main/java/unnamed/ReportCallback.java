package unnamed;

/**
 * Answer of a purchase lookup: the product to buy and the payload the store purchase must carry.
 */
public interface ReportCallback {
	void accept(String productId, String payload);
}
