/*
 * Ends a pending IQ's wait when the time runs out by completing it with a null stanza, which
 * passes null to the error callback.
 */
package unnamed;

final class PendingIqTimeout extends CancellableTask {
    private PendingIq owner;
    
    PendingIqTimeout(PendingIq owner) {
        this.owner = owner;
    }
    
    @Override public final void run() {
        try {
            owner.complete(null);
        } catch (Exception e) {
            IqRouter.LOG.warn("Cannot notify about IQ timeout", e);
        }
    }
}
