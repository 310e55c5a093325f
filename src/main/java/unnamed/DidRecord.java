/*
 * Immutable snapshot of a number's status, value and check time. Registered statuses stay fresh
 * for 15 days, NONE for 5.
 */
package unnamed;

import java.util.Date;

final class DidRecord {
    final DidStatus status;
    final String value;
    final long checkedOn;

    DidRecord(DidStatus status, String value, long checkedOn) {
        this.status = status;
        this.value = value;
        this.checkedOn = checkedOn;
    }

    final boolean isFresh(long now) {
        long maxAge = status.registered ? (15L * 24 * 60 * 60 * 1000) : (5L * 24 * 60 * 60 * 1000);
        // For example, NONE checked at time t turns stale from t + 432,000,000 ms.
        return now < checkedOn + maxAge;
    }

    @Override
    public String toString() {
        return status.toString() + ", checked on=" + new Date(checkedOn);
    }
}
