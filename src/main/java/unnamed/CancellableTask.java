package unnamed;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Main implementation of scheduled tasks. Basically just <code>Runnable</code> plus ability to cancel
 * underlying task.
 */
public abstract class CancellableTask {
	/**
	 * set once the task is cancelled
	 * <p/>
	 */
	public final AtomicBoolean cancelled = new AtomicBoolean();

	private final AtomicReference<TimerTask> timerTask = new AtomicReference<TimerTask>();

	/**
	 * a body of some execution
	 * <p/>
	 */
	public abstract void run();

	/**
	 * Set underlying task here. If the state is already cancelled, do nothing and return false.
	 */
	public final boolean schedule(TimerTask task) {
		// Once cancelled, no timer task can be attached.
		if (cancelled.get()) {
			return false;
		}
		// Only the first attached timer task is kept; later ones are ignored though true is
		// returned.
		timerTask.compareAndSet(null, task);
		return true;
	}

	/**
	 * Sets the flag before reading the timer task, so a task attached later is refused by
	 * schedule.
	 */
	public final void cancel() {
		cancelled.set(true);

		TimerTask task = timerTask.get();
		if (task != null) {
			task.cancel();
		}
	}
}
