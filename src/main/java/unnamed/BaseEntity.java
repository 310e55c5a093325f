package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Observable model object with an id that is unique within one process run.
 */
public abstract class BaseEntity<T extends BaseEntity<T>> extends ConnectionEvent<T> {
    private static final AtomicLong idCounter = new AtomicLong();
    private final long uniqueId = idCounter.incrementAndGet();

    public long getUniqueId() {
        return uniqueId;
    }

    /**
     * The id lists know the entity by; the unique id unless a subclass keeps its own.
     */
    public long getId() {
        return getUniqueId();
    }
}
