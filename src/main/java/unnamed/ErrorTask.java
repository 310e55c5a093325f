/*
 * After a request error, clears the slot's throttle time and then asks the listener to refresh.
 */
package unnamed;

final class ErrorTask implements Runnable {
    private AdSlot slot;

    ErrorTask(AdSlot slot) {
        this.slot = slot;
    }

    @Override
    public final void run() {
        this.slot.lastRequestTime = 0;
        this.slot.listener.onRefresh();
    }
}
