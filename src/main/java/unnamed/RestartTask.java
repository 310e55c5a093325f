/*
 * Rebuilds audio after a route change: a started call gets new streams, and otherwise ringing
 * resumes if it was active.
 */
package unnamed;

final class RestartTask extends CancellableTask {
    private ReceiverTask task;

    RestartTask(ReceiverTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (this.task.owner.controller) {
            this.task.owner.controller.pendingTask = null;
            // Only start() sets useNative.
            if (this.task.owner.controller.useNative != null) {
                this.task.owner.controller.createStreams();
            } else if (this.task.wasRinging) {
                this.task.owner.controller.startRinging();
            }
        }
    }
}
