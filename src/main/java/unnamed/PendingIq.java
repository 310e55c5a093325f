/*
 * Tracks one sent IQ that is waiting for a reply: construction schedules a timeout for 150000 ms
 * (150 s), and complete cancels that timeout, unregisters the id and notifies the error callback.
 */
package unnamed;

import java.io.IOException;

final class PendingIq {
	final IqRouter router;
	final String id; 
	final StanzaListener resultCallback;
	private final StanzaListener errorCallback;
	final CancellableTask timeoutTask;
	
	public PendingIq(IqRouter router, String id, StanzaListener resultCallback, StanzaListener errorCallback) {
		this.router = router;
		this.id = id;
		this.resultCallback = resultCallback;
		this.errorCallback = errorCallback;
		this.timeoutTask = new PendingIqTimeout(this);
		this.router.connection.scheduler.scheduleAfter(timeoutTask, 150000L, false);
		
	}
	
	public final void complete(XmlElement stanza) throws IOException {
		timeoutTask.cancel();
		this.router.pending.remove(id);
		if (null != errorCallback) {
			// The stanza is null when the timeout fired.
			errorCallback.handle(stanza);
		}
	}
}
