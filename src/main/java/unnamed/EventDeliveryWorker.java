/*
 * Loops taking events from a blocking queue and passing each one to EventBatcher until the thread
 * is interrupted. Any other error is logged, and the loop goes on with the next event.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDeliveryWorker implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(EventDeliveryWorker.class);
	private final BlockingQueue<AppEvent> queue;

	public EventDeliveryWorker(BlockingQueue<AppEvent> queue) {
		this.queue = queue;
	}

	@Override
	public void run() {
		while (true) {
			AppEvent take = null;
			try {
				take = queue.take();
				EventBatcher.enqueue(take);
			} catch (InterruptedException ex) {
				LOG.warn("delivery interrupted");
				break;
			} catch (Throwable th) {
				if (take != null) LOG.error("Error: " + take, th);
				else LOG.error("Event is NULL, Error: ", th);
			}
		}
	}
}
