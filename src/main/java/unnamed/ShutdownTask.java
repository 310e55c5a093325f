/*
 * Final Java stop step: once both directions have stopped, it resets the codec and releases the
 * echo canceller. It then runs the caller's callback if one was given.
 */
package unnamed;

final class ShutdownTask implements Runnable {
    private OriginalAudioStreams owner;
    private Runnable onStop;

    ShutdownTask(OriginalAudioStreams owner, Runnable onStop) {
        this.owner = owner;
        this.onStop = onStop;
    }

    @Override
    public void run() {
        if (this.owner.sharedStreams != null) {
            this.owner.sharedStreams.reset();
        }

        if (this.owner.aec != null) {
            this.owner.aec.release();
        }

        if (this.onStop != null) {
            this.onStop.run();
        }
    }
}
