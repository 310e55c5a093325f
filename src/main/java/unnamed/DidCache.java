/*
 * Caches, per phone number, whether it belongs to an app user (NONE, APP or LINKED), filling a
 * concurrent map from "elderix-did-reported" notifications and from records loaded lazily from
 * PropertyStore under "did_" plus the number. Every state change marks the number dirty, and the
 * first mark after a flush schedules one batched write-back 15 seconds later. Lookups that find no
 * record, or a stale one, queue a re-check, which is held in a pending map until a DidChecker
 * backend is set and is then replayed to it. lookupAsync answers from the cache or by querying the
 * backend, and hands results to the UI thread.
 */
package unnamed;

import android.telephony.PhoneNumberUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DidCache extends BaseEntity<DidCache> {
    static final Logger LOG = LoggerFactory.getLogger(DidCache.class);

    public static final DidCache INSTANCE = new DidCache();

    /**
     * Each update replaces the entry. lookupState uses putIfAbsent so that concurrent first loads
     * agree on one record.
     */
    private final ConcurrentMap<String, DidRecord> states = new ConcurrentHashMap<>();
    /**
     * Guarded by this, since only synchronized methods touch it. TRUE means the number was last
     * seen registered, so a check is wanted.
     */
    private final Map<String, Boolean> pendingLookups = new HashMap<>();
    private DidChecker lookupBackend;
    /**
     * Guarded by this. A non-null set means a savePending run is already scheduled.
     */
    private Set<String> pendingSaves;


    private DidCache() {
        MessageDispatcher.instance.register(new EventListener2() {
            @Override
            public void onNotify(KeyValueMap args, String origin) {
                // Maps number to (status key, value). fromKey turns any key that does not start
                // with "app" or "lnk" into NONE.
                final Map<String, Pair<String, String>> updates = (Map<String, Pair<String, String>>) args.get("dids");
                LOG.info("Received Examplecall DID notification: {}", updates);
                // One timestamp is shared by the whole batch.
                final long checkedOn = System.currentTimeMillis();
                for (Map.Entry<String, Pair<String, String>> e: updates.entrySet()) {
                    final String did = e.getKey();
                    final Pair<String, String> info = e.getValue();
                    final String value = info.second;
                    final DidStatus status = DidStatus.fromKey(info.first);
                    updateState(did, status, value, checkedOn);
                }
            }
        }, "elderix-did-reported", this);
    }

    void updateState(final String did, final DidStatus status, final String value, long checkedOnTime) {
        final DidRecord prev = states.get(did);
        // For a number with no record, only a registered status counts as a change: a first NONE
        // fires no event, a first APP does. APP to LINKED fires, but a new value under the same
        // status does not.
        final boolean changed = prev == null ? status.registered : prev.status != status;
        states.put(did, new DidRecord(status, value, checkedOnTime));
        // The first dirty number after a flush creates the set and schedules the save, and later
        // updates join it, so a burst is written once.
        synchronized (this) {
            if (pendingSaves == null) {
                pendingSaves = new HashSet<>();
                UiThreads.instance.postToUiDelayed(new Runnable() {
                    @Override
                    public void run() {
                        savePending();
                    }
                }, 15000);

            }
            pendingSaves.add(did);
        }
        switch (status) {
            case LINKED:
                // Links the value to the contact for this number only when that contact is not
                // visible.
                final ContactBunch bunch = ContactManager.INSTANCE.getOrCreateContactByJid(did, true);
                if (!bunch.visible) {
                    bunch.linkAccount(did, value);
                }
            break;
        }
        if (changed) {
            try {
                // Failures are only logged, because the state has already been stored and queued
                // for saving.
                fireEvent(did, null);
            } catch (Exception e) {
                LOG.warn("Cannot notify about contact change", e);
            }
        }
    }

    void savePending() {
        final Set<String> ss;
        // Swapping under the lock means updates made during the write start a new set and schedule
        // another save.
        synchronized (this) {
            ss = pendingSaves;
            pendingSaves = null;
        }
        if (ss != null && !ss.isEmpty()) {
            final Logger log = LOG;
            for (final String did: ss) {
                final DidRecord rec = states.get(did);
                // The record is read at save time, so the latest state is the one persisted.
                if (rec == null) continue;
                try {
                    final Map<String, Object> props = new HashMap<>();
                    // Stored as an ordinal that lookupState reads back through values(), so
                    // reordering DidStatus would change the meaning of saved data.
                    props.put("y", rec.status.ordinal());
                    props.put("t", rec.checkedOn);
                    if (rec.value != null) {
                        props.put("g", rec.value);
                    }
                    PropertyStore.INSTANCE.saveProperties("did_" + did, props);
                } catch (Exception e) {
                    log.warn("Failed to save DID properties for " + did, e);
                }
            }
        }
    }

    public boolean isApp(final PhoneNumber p) {
        return isApp(p, false);
    }

    public boolean isApp(final PhoneNumber p, boolean force) {
        // A GuidAddress counts as an app user without a lookup. Otherwise the answer comes from
        // the current cache, even when a re-check is queued.
        return p instanceof GuidAddress || lookupState(PhoneNumberUtils.extractNetworkPortion(p.getRawNumber()), force).status == DidStatus.APP;
    }

    private DidRecord lookupState(final String did, boolean forceLookup) {
        // Retries whenever putIfAbsent loses a race, so the record another thread stored is
        // returned.
        for (;;) {
            DidRecord state = null;
            final long now = System.currentTimeMillis();
            // Only 12-character strings starting with '+' are tracked, such as "+15551234567".
            // Anything else gets a NONE record that is not stored.
            if (did == null || did.length() != 12 || did.charAt(0) != '+') {
                // not a number that is tracked, report it as unregistered
                state = new DidRecord(DidStatus.NONE, null, now);
            } else {
                state = states.get(did);

                if (state == null) {
                    try {
                        final Map<String, Object> props = PropertyStore.INSTANCE.loadProperties("did_" + did);
                        if (props != null) {
                            final Integer sVal = (Integer) props.get("y");
                            final String gVal = (String) props.get("g");
                            final Long tVal = (Long) props.get("t");

                            // A missing or out-of-range status, or a missing time, discards the
                            // saved data, and the number is treated as unknown.
                            if (sVal != null && tVal != null && sVal < DidStatus.values().length) {
                                final DidStatus s = DidStatus.values()[sVal];

                                state = new DidRecord(s, gVal, tVal);

                                if (states.putIfAbsent(did, state) != null) continue;
                            }
                        }
                    } catch (Exception e) {
                        LOG.info("Failed to read DID properties", e);
                    }
                }
                // The number is unknown. A NONE record is stored and marked for saving, and no
                // event fires because the stored status already equals NONE. A first check is then
                // queued.
                if (state == null) {
                    state = new DidRecord(DidStatus.NONE, null, now);
                    if (states.putIfAbsent(did, state) != null) continue;
                    updateState(did, DidStatus.NONE, null, now);
                    recordLookup(did, false);
                    return state;
                }
                // isCheck carries whether the cached status was registered.
                if (forceLookup || !state.isFresh(now))
                    recordLookup(did, state.status.registered);
            }
            return state;
        }
    }

    public String getLinkedId(final PhoneNumber phone) {
        final DidRecord rec = lookupState(PhoneNumberUtils.extractNetworkPortion(phone.getRawNumber()), false);
        return rec != null && rec.status == DidStatus.LINKED ? rec.value : null;
    }

    /**
     * Forwards directly once a backend exists and queues otherwise.
     */
    private synchronized void recordLookup(final String did, final boolean isCheck) {
        if (lookupBackend != null) {
            lookupBackend.checkDid(did, isCheck);
            return;
        }
        // Past 4096 entries the whole queue is dropped before adding.
        if (pendingLookups.size() > 4096) {
            pendingLookups.clear();
        }
        final Boolean active = pendingLookups.get(did);
        // For a number already queued, TRUE overrides FALSE but never the reverse.
        if (active == null) {
            pendingLookups.put(did, isCheck ? Boolean.TRUE : Boolean.FALSE);
        } else if (isCheck) {
            pendingLookups.put(did, Boolean.TRUE);
        }
    }

    public synchronized void setBackend(final DidChecker backend) {
        // Only the first backend is kept. The queued checks are drained to it once, in map order.
        if (lookupBackend != null) return;
        lookupBackend = backend;
        final Iterator<Map.Entry<String, Boolean>> iter = pendingLookups.entrySet().iterator();
        for (;iter.hasNext();)  {
            final Map.Entry<String, Boolean> v = iter.next();
            iter.remove();
            backend.checkDid(v.getKey(), v.getValue());
        }
    }

    public void lookupAsync(final PhoneNumber phone, final ResultHandler<Pair<DidStatus, String>> handler) {
        if (phone == null) throw new NullPointerException("Phone is expected");
        if (phone instanceof GuidAddress) {
            handler.accept(new Pair<>(DidStatus.APP, null));
        } else {
            final String did = PhoneNumberUtils.extractNetworkPortion(phone.getRawNumber());
            // The number is not validated here. A hit answers at once with the cached record, even
            // a stale one, while lookupState queues a refresh.
            final DidRecord rec = states.get(did);
            if (rec != null) {
                if (!rec.isFresh(System.currentTimeMillis())) {
                    lookupState(did, true);
                }
                UiThreads.instance.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        handler.accept(new Pair<>(rec.status, rec.value));
                    }
                }, true);
                return;
            }

            final DidChecker backend = lookupBackend;

            if (backend != null) {
                // A miss is answered from the backend without storing the result in states, and a
                // null reply reaches the handler as null.
                backend.queryDid(did, new ResultHandler() {
                    @Override
                    public void accept(final Object o) {
                        final Pair<String, String> pair = (Pair<String, String>) o;
                        UiThreads.instance.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                if (pair == null) {
                                    handler.accept(null);
                                } else {
                                    final DidStatus status = DidStatus.fromKey(pair.first);

                                    handler.accept(new Pair<>(status, pair.second));
                                }
                            }
                        });
                    }
                });
            } else {
                // With no backend and no cached record, the handler receives null.
                UiThreads.instance.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        handler.accept(null);
                    }
                }, true);
            }
        }
    }
}
