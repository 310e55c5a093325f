/*
 * Immutable pair of a RelayManager and the request key it built.
 */
package unnamed;

public final class RelayRequest {
	public final RelayManager manager;
	public final String key;

	public RelayRequest(RelayManager manager, String key) {
		super();
		this.manager = manager;
		this.key = key;
	}
}
