/*
 * Delivers a parsed ad to the slot's listener after clearing its throttle time, so a new request
 * can follow at once.
 */
package unnamed;

final class ResultTask implements Runnable {
    private AdSlot slot;
    private AdUnit unit;

    ResultTask(AdSlot slot, AdUnit unit) {
        this.slot = slot;
        this.unit = unit;
    }

    @Override
    public final void run() {
        this.slot.lastRequestTime = 0;
        this.slot.listener.onAd(this.unit);
    }
}
