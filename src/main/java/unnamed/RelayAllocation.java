/*
 * Applies relay config through the parent first; only if that succeeds is a non-empty g entry
 * passed to GeoLocator.
 */
package unnamed;

import java.util.Map;

public final class RelayAllocation extends TurnRelayProvider {
	
	public RelayAllocation(RelayRequest request) {
		super(request);
	}

	@Override
	protected final boolean applyConfig(Map<String, String> params) {
		if (!super.applyConfig(params))
			return false;
		
		String g = params.get("g");
		if (!StringUtils.isEmpty(g))
			GeoLocator.getInstance().setGeo(g);
			
		return true;
	}
}
