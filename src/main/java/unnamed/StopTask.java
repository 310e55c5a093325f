/*
 * Completion callback of CallContext.stop(): once the streams have stopped, it posts the release
 * of call audio state to the UI thread.
 */
package unnamed;

final class StopTask implements Runnable {
  final CallContext controller;

  StopTask(CallContext controller) {
    super();
    this.controller = controller;

  }

  @Override
  public void run() {
    Runnable act = new ReleaseCallStateTask(this);
    UiThreads.runOnUi((Runnable) act, (boolean) true);
  }
}
