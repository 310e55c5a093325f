/*
 * Request state for one ad type, guarded by the slot's own monitor, which both this class and
 * AdClient lock.
 */
package unnamed;

final class AdSlot {
    /**
     * Elapsed realtime in ms of the last sent request; 0 when no request is inside the throttle
     * window.
     */
    long lastRequestTime;

    /**
     * UUID of the request whose answer is still awaited; null when none is.
     */
    String pendingId;

    final AdListener2 listener;

    AdSlot(AdListener2 delegate) {
        if (delegate == null) {
           throw new NullPointerException("Delegate is required");
        }
        this.listener = delegate;
    }

    /**
     * Example: with pendingId A, an error for A clears it and schedules ErrorTask, while an error
     * for B is ignored.
     */
    final synchronized void onError(String adId) {
        if (!StringUtils.areEqual(this.pendingId, adId)) {
            // error for a request that is no longer pending
        } else {
            this.pendingId = null;
            UiThreads.runOnUi(new ErrorTask(this), true);
        }
    }
}
