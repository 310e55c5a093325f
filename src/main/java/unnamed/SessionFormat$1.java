package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * A write-only collection that forwards each added candidate to the session. Iteration returns
 * null and size is always 0, so it is usable only as the target of parseCandidates.
 */
public final class SessionFormat$1 extends AbstractCollection<RemoteCandidate> {
	private CallBase<?> session;
	
	public SessionFormat$1(CallBase<?> session) {
		this.session = session;
	}
	
	public final boolean add(RemoteCandidate e) {
		session.processEvent(e);
		return true;
	}
	
	public final Iterator<RemoteCandidate> iterator() {
		return null;
	}
	
	public final int size() {
		return 0;
	}
}
