/*
 * Wraps a task for java.util.Timer and logs any RuntimeException it throws. Without the catch, an
 * exception would end the Timer's thread and cancel its other tasks.
 */
package unnamed;

import java.util.TimerTask;

final class SafeTimerTask extends TimerTask {
	private final CancellableTask task;

	SafeTimerTask(final CancellableTask task, final byte ignored) {
		this(task);
	}

	SafeTimerTask(final CancellableTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		try {
			task.run();
		} catch (final RuntimeException e) {
			TimerScheduler.LOG.warn("an error occurred while running timer task", e);
		}
	}
}
