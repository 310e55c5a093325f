/*
 * Releases the call's audio state; StopTask runs it on the UI thread as the end of
 * CallContext.stop().
 */
package unnamed;

final class ReleaseCallStateTask implements Runnable {
  private StopTask parent;

  ReleaseCallStateTask(StopTask parent) {
    super();
    this.parent = parent;
  }

  @Override
  public void run() {
    InCallAudioManager.INSTANCE.releaseCallState(this.parent.controller);
  }
}
