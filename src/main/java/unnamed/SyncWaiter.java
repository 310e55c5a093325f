package unnamed;

/**
 * One-shot handoff; the waiter must hold the monitor before the task can run, or the notify is
 * lost.
 */
final class SyncWaiter {

    final boolean blocking;

    SyncWaiter(final boolean blocking) {
        this.blocking = blocking;
    }

    final synchronized void notifyWaiter() {
        notify();
    }

    final synchronized void awaitNotify() {
        try {
            wait();
        } catch (InterruptedException e) {
            // interrupted: stop waiting
        }
    }
}
