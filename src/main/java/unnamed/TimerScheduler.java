/*
 * Runs CancellableTask instances on a single named java.util.Timer, each wrapped in a
 * SafeTimerTask. A task reaches the timer only if its schedule call accepts that wrapper.
 */
package unnamed;

import java.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerScheduler implements TaskScheduler {
	
	static final Logger LOG = LoggerFactory.getLogger(TimerScheduler.class);
	
	/**
	 * One Timer means one background thread, so tasks run one after another and a slow task delays
	 * the rest.
	 */
	private final Timer timer;

	
	public TimerScheduler(String name) {
		this.timer = new Timer(name);
	}
	
	
	@Override
	public final void scheduleAfter(CancellableTask task, long delay, boolean repeat) {
		final SafeTimerTask safeTask = new SafeTimerTask(task);
		
		// Repeating tasks use delay both as the first delay and as the period.
		if (task.schedule(safeTask)) {
			if (repeat)
				timer.schedule(safeTask, delay, delay);
			else
				timer.schedule(safeTask, delay);
		}
	}

	
	/**
	 * Cancels the timer and all tasks scheduled on it.
	 */
	@Override
	public final void shutdown() {
		// A cancelled Timer rejects new tasks with IllegalStateException.
		timer.cancel();
	}
	

	@Override
	public final void schedule(CancellableTask task) {
		// Runs the task once after 50 ms.
		scheduleAfter(task, 50L, false);
	}
}
