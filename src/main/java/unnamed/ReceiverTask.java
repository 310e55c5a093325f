/*
 * Runs after a broadcast-triggered teardown. It schedules RestartTask 800 ms later on the call's
 * network scheduler and remembers whether ringing was active.
 */
package unnamed;

final class ReceiverTask implements Runnable {
    final NoisyReceiver owner;
    final boolean wasRinging;

    ReceiverTask(NoisyReceiver noisyReceiver, boolean ringing) {
        super();
        this.owner = noisyReceiver;
        this.wasRinging = ringing;
    }

    @Override
    public void run() {
        CancellableTask task;
        CallContext callContext = this.owner.controller;
        synchronized (callContext) {
            // A call stopped in the meantime gets no restart.
            if (!this.owner.controller.receiverRegistered) {
                return;
            }
            this.owner.receiving = false;
            DownstreamPlayer sharedCallback = this.owner.controller.sharedCallback;
            // Dropping the shared player makes the next createStreams() or startRinging() build a
            // new one.
            this.owner.controller.sharedCallback = null;
            if (sharedCallback != null) {
                sharedCallback.stop(DownstreamPlayer.noopRunnable);
            }
            // Only one restart stays pending.
            if(this.owner.controller.pendingTask != null) {
                this.owner.controller.pendingTask.cancel();
            }
            task = new RestartTask(this);
            NetworkGroup eventLoop = this.owner.controller.call.getListener().networkGroup;
            this.owner.controller.pendingTask = task;
            // Restart the streams after a short delay.
            eventLoop.scheduler.scheduleAfter(task, 800L, false);
        }
    }
}
