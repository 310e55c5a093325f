package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observable object: listeners are added under an event name, and firing that name calls each of
 * them on the firing thread, in the order they were added.
 */
public abstract class ConnectionEvent<T extends ConnectionEvent<T>> {
    private static final Logger log = LoggerFactory.getLogger(ConnectionEvent.class);

    /**
     * Guarded by its own monitor; listeners are copied under it and called outside it, so a
     * listener may add or remove listeners while it is called.
     */
    private final Map<String, List<BunchListener<T>>> listeners = new HashMap<String, List<BunchListener<T>>>();

    /**
     * Listeners are told apart by identity; one already added under the name is not added again.
     */
    public final void addListener(final String name, final BunchListener<T> listener) {
        synchronized (listeners) {
            List<BunchListener<T>> list = listeners.get(name);
            if (list == null) {
                list = new ArrayList<BunchListener<T>>(2);
                listeners.put(name, list);
            }
            if (indexOf(list, listener) < 0) {
                list.add(listener);
            }
        }
    }

    public final void removeListener(final String name, final BunchListener<T> listener) {
        synchronized (listeners) {
            final List<BunchListener<T>> list = listeners.get(name);
            if (list != null && remove(list, listener) && list.isEmpty()) {
                listeners.remove(name);
            }
        }
    }

    /**
     * Removes the listener from every name it was added under.
     */
    public final void removeListener(final BunchListener<T> listener) {
        synchronized (listeners) {
            for (Iterator<List<BunchListener<T>>> it = listeners.values().iterator(); it.hasNext(); ) {
                final List<BunchListener<T>> list = it.next();
                if (remove(list, listener) && list.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    public final void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Calls the name's listeners with this object as the source; the first exception a listener
     * throws ends the round and reaches the caller. The second argument is not handed on.
     */
    public final void fireEvent(final String name, final Object unused) throws IOException {
        final List<BunchListener<T>> copy;
        synchronized (listeners) {
            final List<BunchListener<T>> list = listeners.get(name);
            if (list == null) {
                return;
            }
            copy = new ArrayList<BunchListener<T>>(list);
        }
        for (final BunchListener<T> listener : copy) {
            listener.onEvent(name, this);
        }
    }

    /**
     * Like fireEvent, but an IOException from a listener is logged instead of thrown.
     */
    public final void postEvent(final String name, final Object unused) {
        try {
            fireEvent(name, unused);
        } catch (IOException e) {
            log.warn("An error occurred while notifying about " + name, e);
        }
    }

    private static <L> int indexOf(final List<L> list, final L listener) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == listener) {
                return i;
            }
        }
        return -1;
    }

    private static <L> boolean remove(final List<L> list, final L listener) {
        final int i = indexOf(list, listener);
        if (i >= 0) {
            list.remove(i);
        }
        return i >= 0;
    }
}
