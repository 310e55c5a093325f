/*
 * Runs on the UI thread after a load, marking the history loaded and calling each queued callback
 * in order.
 */
package unnamed;

import java.util.List;

final class LoadDoneTask implements Runnable {
  private LoadTask owner;

  LoadDoneTask(LoadTask task) {
    this.owner = task;
  }

  @Override
  public final void run() {
    owner.owner.loaded = true;
    List<ResultHandler<MessageHistory>> callbacks = owner.owner.loadCallbacks;
    // Clearing the list first means a callback added during notification either runs at once or
    // starts a new load, and is never appended to this list. A callback that throws is logged, and
    // the others still run.
    owner.owner.loadCallbacks = null;

    // All messages have been loaded; notify the registered callbacks.
    for (ResultHandler<MessageHistory> handler : callbacks) {
      try {
        handler.accept(owner.owner);
      } catch (Exception ex) {
        MessageHistory.LOG.warn("An error occurred while trying to notify about message list load completion", ex);
      }
    }
  }
}
