package unnamed;

/**
 * Generic interface over performing scheduled tasks
 */
public interface TaskScheduler {
	/**
	 * Cancels every pending task; nothing runs afterwards.
	 */
	void shutdown();

	/**
	 * Runs the task as soon as possible.
	 */
	void schedule(CancellableTask task);

	/**
	 * Runs after the given delay, repeating at that period when recurring.
	 */
	void scheduleAfter(CancellableTask task, long offsetMillis, boolean recurring);
}
