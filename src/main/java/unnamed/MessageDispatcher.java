package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide hub that routes named events to registered listeners and carries per-dispatch
 * payloads ("bunches") keyed by random UUID strings.
 */
public class MessageDispatcher {

    static final Logger log = LoggerFactory.getLogger(MessageDispatcher.class);
    public static final MessageDispatcher instance = new MessageDispatcher();

    /**
     * Concurrent because bunches are created and filled outside the listeners lock; each bunch is
     * removed on its first dispatch.
     */
    private final ConcurrentMap<String, KeyValueMap> bunches = new ConcurrentHashMap<String, KeyValueMap>();
    /**
     * Guarded by its own monitor; every read and write below happens inside synchronized
     * (listeners).
     */
    private final Map<String, ArrayList<ListenerEntry>> listeners = new HashMap<String, ArrayList<ListenerEntry>>();


    private MessageDispatcher() {
    }

    /**
     * A non-null checkPropValue limits delivery to events whose sender is that exact object; null
     * accepts any sender.
     */
    public final void register(final EventListener2 L, final String evt, Object checkPropValue) {
        synchronized (listeners) {
            ArrayList<ListenerEntry> entries = listeners.get(evt);
            if (entries == null) {
                entries = new ArrayList<ListenerEntry>(2);
                listeners.put(evt, entries);
            }
            else {
                // Duplicates are detected by listener identity only, so a second registration with
                // a different filter value is ignored, not added.
                for (final ListenerEntry e : entries) {
                    if (e.listener == L) {
                        log.warn("Duplicate registration for " + evt, new Throwable("duplicate"));
                        return;
                    }
                }
            }
            entries.add(new ListenerEntry(L, checkPropValue));
        }
    }
    public final void unregister(final EventListener2 L, final String evt) {
        synchronized (listeners)
        {
            ArrayList<ListenerEntry> entries = listeners.get(evt);
            if (entries == null) {
                return;
            }

            // Removes only the first match; register never stores two entries for the same
            // listener and event.
            for (int i = 0; i < entries.size(); i++) {
                final ListenerEntry e = entries.get(i);
                if (e.listener == L) {
                    entries.remove(i);
                    // Empty lists are dropped so dispatch sees null and returns early.
                    if (entries.isEmpty()) {
                        listeners.remove(evt);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Removes the listener from every event it is registered for, at most once per event.
     */
    public final void unregisterAll(final EventListener2 L) {
        synchronized (listeners)
        {
            for (Iterator<ArrayList<ListenerEntry>> pIt = listeners.values().iterator(); pIt.hasNext(); ) {

                final ArrayList<ListenerEntry> entries = pIt.next();
                if (entries == null) {
                    pIt.remove();
                    continue;
                }

                iterateEntries:
                for (Iterator<ListenerEntry> entriesIt = entries.iterator(); entriesIt.hasNext(); ) {
                    final ListenerEntry e = entriesIt.next();
                    if (e.listener != L) {
                        continue;
                    }

                    entriesIt.remove();
                    if (entries.isEmpty()) {
                        pIt.remove();
                    }

                    // One entry per listener per event, so there is nothing more to find in this
                    // list.
                    break iterateEntries;
                }
            }
        }
    }

    public final void notifySync(final Object sender, final String eventId, final String rosterId) {
        dispatch(sender, eventId, rosterId, true, false);
    }

    public final void notifyAndWait(final Object sender, final String eventId, final String rosterId) {
        dispatch(sender, eventId, rosterId, false, true);
    }

    public final void notifyAsync(final Object sender, final String eventId, final String rosterId) {
        dispatch(sender, eventId, rosterId, false, false);
    }

    /**
     * The fresh bunch is empty apart from the sender tag dispatch adds.
     */
    public final void notifyWithNewBunch(final Object sender, final String eventId) {
        final String rosterId = createBunchWith((Object[]) null);
        dispatch(sender, eventId, rosterId, false, false);
    }

    public final String createBunch() {
        return createBunchWith((Object[]) null);
    }

    /**
     * A single argument is treated as a wrapped array and unwrapped, so that argument must itself
     * be an Object[] or the cast throws ClassCastException.
     */
    public final String createBunchWith(Object ... params) {
        if (params != null && params.length == 1) {
            params = (Object[])params[0];
        }

        final UUID id = UUID.randomUUID();
        final String idStr = id.toString();
        final KeyValueMap b = new KeyValueMap(params);
        bunches.put(idStr, b);

        return idStr;
    }

    /**
     * Unlike createBunchWith, never unwraps, so a single array argument stays one element.
     */
    public final String createBunchDirect(final Object ... params) {
        final UUID id = UUID.randomUUID();
        final String idStr = id.toString();
        final KeyValueMap b = new KeyValueMap(params);
        bunches.put(idStr, b);

        return idStr;
    }

    /**
     * Null keys or values are silently dropped; an unknown or already dispatched id only logs.
     */
    public final void addToBunch(final String rosterId, final String key, final Object value) {
        if (key == null || value == null) {
            return;
        }

        final KeyValueMap b = bunches.get(rosterId);

        if (b == null) {
            log.error("adding objects to non-existing bunch", new Throwable("stack trace"));
            return;
        }

        b.put(key, value);
    }

    /**
     * inline runs listeners on the calling thread; otherwise they run through runOnUi, and wait
     * makes the caller block until they finish.
     */
    private void dispatch(final Object sender, final String eventId, final String rosterId, final boolean inline, final boolean wait)
    {
        // Removing here makes each bunch single-use; a second dispatch with the same id delivers a
        // null bunch.
        final KeyValueMap bunch = bunches.remove(rosterId);
        if (bunch != null) {
            bunch.put("-=comesfrom=-", sender);
        }

        final List<EventListener2> listeners;

        // Listeners are copied under the lock and called outside it, so a listener may register or
        // unregister during delivery without deadlock or concurrent modification.
        synchronized (this.listeners)
        {
            final ArrayList<ListenerEntry> entries = this.listeners.get(eventId);
            if (entries == null) {
                return;
            }

            final int entrySize = entries.size();
            listeners = new ArrayList<EventListener2>(entrySize);

            for (final ListenerEntry e : entries) {
                // Filtered entries compare by identity with the sender.
                if (e.data != null && e.data != sender) {
                    continue;
                }

                listeners.add(e.listener);
            }
        }

        if (inline) {
            for (final EventListener2 L : listeners) {
                try {
                    L.onNotify(bunch, eventId);
                }
                catch (Exception e)
                {
                    log.warn("An exception occurred during synchronous notification");
                }
            }
        }
        else {
            // Blocking on the main thread would wait on work queued to that same thread, so
            // waiting is skipped there.
            final boolean blocking = wait && !UiThreads.instance.isOnMainThread();
            final SyncWaiter w = new SyncWaiter(blocking);

            final Runnable invoker = new Runnable() {
                @Override
                public final void run() {
                    try {
                        for (final EventListener2 L : listeners) {
                            try {
                                L.onNotify(bunch, eventId);
                            }
                            catch (Exception e)
                            {
                                log.warn("An exception occurred while processing notification", e);
                            }
                        }
                    } finally {
                        // In finally so a waiting caller is released even if the loop throws.
                        w.notifyWaiter();
                    }
                }
            };

            if (w.blocking) {
                // The lock is taken before posting so the invoker's notify cannot happen before
                // wait begins; notifyWaiter blocks until wait releases the monitor.
                synchronized (w) {
                    UiThreads.instance.runOnUi(invoker, false);
                    w.awaitNotify();
                }
            }
            else {
                UiThreads.instance.runOnUi(invoker, true);
            }
        }
    }

}
