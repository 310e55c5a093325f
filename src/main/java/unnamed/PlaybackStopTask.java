/*
 * Last native stop step: once capture has stopped, it stops playback and gives it the caller's
 * callback to run.
 */
package unnamed;

final class PlaybackStopTask implements Runnable {
    private NativeAudioStreams owner;
    private Runnable onStop;

    PlaybackStopTask(NativeAudioStreams owner, Runnable onStop) {
        super();
        this.owner = owner;
        this.onStop = onStop;
    }

    @Override
    public final void run() {
        this.owner.playback.stop(this.onStop);
    }
}
