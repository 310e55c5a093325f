package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * IqRouter's outstanding IQs by id; the router and the timeout thread both use it.
 */
final class PendingRequests {
	private final Map<String, PendingIq> byId = new HashMap<String, PendingIq>();

	synchronized void add(final PendingIq iq) {
		byId.put(iq.id, iq);
	}

	synchronized PendingIq remove(final String id) {
		return byId.remove(id);
	}

	synchronized void clear() {
		byId.clear();
	}
}
