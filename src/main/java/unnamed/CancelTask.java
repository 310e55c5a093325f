/*
 * Wraps a possibly null Runnable so that running it does nothing when none was given.
 */
package unnamed;

final class CancelTask implements Runnable {
    private Runnable task;

    CancelTask(Runnable task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task != null) {
            task.run();
        }
    }
}
