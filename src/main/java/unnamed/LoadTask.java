/*
 * Background job that reads a page of history from disk, then always posts LoadDoneTask to the UI
 * thread, even if reading throws.
 */
package unnamed;

final class LoadTask implements Runnable {
  final MessageHistory owner;

  LoadTask(MessageHistory history) {
    this.owner = history;
  }

  @Override
  public final void run() {
    try {
      owner.loadFromDisk();
    } catch (Exception ex) {
      MessageHistory.LOG.warn("Load failed, but finished", ex);
    }

    UiThreads.runOnUi(new LoadDoneTask(this), false);
  }
}
