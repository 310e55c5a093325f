/*
 * Buffers app events in one static list and hands them to a single EventTracker sink in batches.
 * The sink is set once, and later setSink calls are ignored. enqueue flushes when the list reaches
 * the configured batch size, or 10 when that is negative. flush sends at most the oldest 100
 * pending events.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class EventBatcher {
	private static EventTracker sink;
	private static final ArrayList<AppEvent> pendingEvents = new ArrayList<AppEvent>(100);

	public static synchronized void setSink(EventTracker sink) {
		if (EventBatcher.sink == null) EventBatcher.sink = sink;
	}

	public static synchronized boolean enqueue(final AppEvent appEvent) {
		pendingEvents.add(appEvent);
		int batchSize = ServerConfig.INSTANCE.getEventTrackingBatchSize();
		if (batchSize < 0) batchSize = 10;
		// Triggers on equality, so with batch size 10 the tenth queued event sends those ten.
		if (pendingEvents.size() == batchSize) return flushBatch(batchSize);
		return false;
	}

	public static synchronized boolean flush() {
		return flushBatch(100);
	}

	private static synchronized boolean flushBatch(final int count) {
		if (!pendingEvents.isEmpty()) {
			final ArrayList<AppEvent> batch = new ArrayList<AppEvent>(pendingEvents.size());
			final Iterator<AppEvent> iterator = pendingEvents.iterator();
			for (int i = 0; iterator.hasNext() && (i < count); i++) {
				batch.add(iterator.next());
				iterator.remove();
			}
			sink.deliver(batch);
		}
		return false;
	}

	public static EventTracker getSink() { return sink; }
}
