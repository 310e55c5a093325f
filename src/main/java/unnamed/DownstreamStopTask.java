/*
 * Second Java stop step: after the microphone sender stops, it stops the shared player and passes
 * the receive-pipeline step on to it. With no player it runs that step directly.
 */
package unnamed;

final class DownstreamStopTask implements Runnable {
    private OriginalAudioStreams owner;
    private Runnable onStop;

    DownstreamStopTask(OriginalAudioStreams owner, Runnable onStop) {
        this.owner = owner;
        this.onStop = onStop;
    }

    @Override
    public void run() {
        if (this.owner.task != null) {
            this.owner.task.stop(this.onStop);
        } else {
            this.onStop.run();
        }
    }

}
