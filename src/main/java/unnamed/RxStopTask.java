/*
 * Third Java stop step: stops the receive pipeline with the shutdown step as its callback. With no
 * pipeline it runs that step directly.
 */
package unnamed;

final class RxStopTask implements Runnable {
    private OriginalAudioStreams owner;
    private Runnable onStop;

    RxStopTask(OriginalAudioStreams owner, Runnable onStop) {
        this.owner = owner;
        this.onStop = onStop;
    }

    @Override
    public void run() {
        if (this.owner.streamsD != null) {

            this.owner.streamsD.stop(this.onStop);
        } else {
            this.onStop.run();
        }
    }
}
