/*
 * Checks a dial request and hands it off: with both a session handler and a callee it logs and
 * queues a CallActionRunnable on UiThreads; otherwise it only logs an error.
 */
package unnamed;

final class CallRunnerHandler {
    final ContactActions owner;

    CallRunnerHandler(ContactActions owner) {
        this.owner = owner;
    }

    public final void dial(CallSessionHandler handler, String calee) {
        if (handler != null && calee != null) {
            ContactActions.log.info("Spawning call action");

            UiThreads.instance
                    .executeInBackground(new CallActionRunnable(this, calee, handler));
        } else {
            ContactActions.log.error("Can't make call as there is no destination");
        }
    }
}
