/*
 * Tracks outstanding IQ requests under the object's lock and keeps the list null whenever nothing
 * is pending.
 */
package unnamed;

import java.util.ArrayList;

final class PendingQueue {
    private ArrayList<PendingIq> items;
    
    /**
     * Linear search that removes and returns the first request whose id equals s, or returns null.
     */
    final synchronized PendingIq removeById(final String s) {
        if (this.items != null) {
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                final PendingIq pendingIq = this.items.get(i);
                if (pendingIq.id.equals(s)) {
                    this.items.remove(i);
                    if (this.items.isEmpty()) {
                        this.items = null;
                    }
                    return pendingIq;
                }
            }
        }
        return null;
    }
    
    final synchronized void add(final PendingIq pendingIq) {
        if (this.items == null) {
            this.items = new ArrayList<PendingIq>();
        }
        this.items.add(pendingIq);
    }
    
    /**
     * Cancels each request's timeout task and then forgets all of them without completing any.
     */
    final synchronized void cancelAll() {
        if (this.items != null) {
            for (final PendingIq pendingIq : this.items) {
                pendingIq.timeoutTask.cancel();
            }
            this.items = null;
        }
    }
}
