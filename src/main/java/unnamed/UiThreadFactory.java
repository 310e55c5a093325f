package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *	Thread factory to create threads used
 *  to execute asynchronous tasks.
 */
final class UiThreadFactory implements ThreadFactory {

	private final AtomicInteger threadCounter = new AtomicInteger();
	
    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
     */
    @Override
    public final Thread newThread(Runnable r) {
		// Numbers start at 0 and rise across all threads this factory makes, for example "bg-exec
		// #0", "bg-exec #1".
		final String threadName = "bg-exec #" + threadCounter.getAndIncrement();
		return new Thread(r, threadName);
    }

}
