/*
 * Handles a try-other answer: clears the slot's throttle time so the listener can request again at
 * once, then passes the vendor named in the message to onFailed.
 */
package unnamed;

final class FailoverTask implements Runnable {

    private AdSlot slot;

    private String vendor;

    FailoverTask(AdSlot slot, String vendor) {
        this.slot = slot;
        this.vendor = vendor;
    }

    @Override
    public final void run() {
        this.slot.lastRequestTime = 0;
        this.slot.listener.onFailed(this.vendor);
    }
}
