package unnamed;

/**
 * A finished store purchase to record with the server. The account is the payload the purchase
 * was started with, as the server handed it out.
 */
public final class PurchaseRequest {
	public final PurchaseResult result;
	public final String productId;
	public final String orderId;
	public final String account;
	public final String signature;
	public final String signedData;

	public PurchaseRequest(PurchaseResult result, String productId, String orderId, String account,
			String signature, String signedData) {
		this.result = result;
		this.productId = productId;
		this.orderId = orderId;
		this.account = account;
		this.signature = signature;
		this.signedData = signedData;
	}
}
