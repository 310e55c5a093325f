/*
 * Caches the device's last known location together with its reverse-geocoded address for the whole
 * process. A background LookupTask finds both. The newest result is kept in cachedResult, stamped
 * with the elapsed time at which the lookup was scheduled, and stays fresh for 30 minutes.
 * getLocationAddress returns that result even when stale, while scheduling a new lookup. Reverse
 * geocoding is remembered in a list of at most 64 use-counted entries, matched within 250 m and
 * kept in most-recently-used order. SaveTask writes the list to a gzipped Parcel file, and it is
 * read back once when the instance is built. The object's own monitor guards waiters and
 * cachedResult, and the list's monitor guards the list and refreshScheduled.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Pair;

import com.elderix.intandroid.ElderixApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocationCache {
    final static Logger LOG = LoggerFactory.getLogger(LocationCache.class);

    public static final LocationCache INSTANCE = new LocationCache();

    /**
     * Callbacks waiting for the running lookup. A non-empty list means a lookup is in flight, and
     * LookupTask empties it when done.
     */
    final List<ResultHandler<Pair<Location, Address>>> waiters = new ArrayList<ResultHandler<Pair<Location, Address>>>();

    /**
     * Entries of ((location, address), use count) with index 0 the most recently used; an insert
     * never takes the list above 64.
     */
    final List<Pair<Pair<Location, Address>, Long>> cache = new ArrayList<Pair<Pair<Location, Address>, Long>>(64);

    /**
     * Last successful lookup, paired with the elapsedRealtime at which it was scheduled; null
     * until a lookup succeeds.
     */
    Pair<Pair<Location, Address>, Long> cachedResult;

    /**
     * True while a SaveTask is queued; read and written only under the cache list's monitor.
     */
    boolean refreshScheduled;

    /**
     * Loading runs in the constructor, so the first use of INSTANCE reads the file on that thread.
     */
    private LocationCache() {
        this.load();
    }

    /**
     * Restore cached values
     */
    private void load() {
        final FileInputStream input;
        try {
            // A missing file leaves the cache empty.
            input = ElderixApplication.getAppContext().openFileInput("acache.parcel.gz");
            if (input == null) {
                return;
            }
        } catch (FileNotFoundException ignored) {
            return;
        }
        final byte[] asLoaded;
        try {
            asLoaded = ActivityThemer.readAllBytes(new GZIPInputStream(input));
        } catch (IOException e) {
            LOG.info("Cannot read cache");
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(asLoaded, 0, asLoaded.length);
            parcel.setDataPosition(0); // rewind
        } catch (Exception e) {
            LOG.info("Cannot parse into parcel");
            return;
        }
        try {
            ClassLoader classLoader = this.getClass().getClassLoader();
            // Each record is a Location, an Address and a long use count, in the order SaveTask
            // writes them; reading stops when the parcel has no data left.
            while (parcel.dataAvail() > 0) {
                final Location k1 = (Location) parcel.readParcelable(classLoader);
                final Address k2 = (Address) parcel.readParcelable(this.getClass().getClassLoader());
                final long lr = parcel.readLong();
                final Pair<Pair<Location, Address>, Long> e = new Pair<Pair<Location, Address>, Long>(
                        new Pair<Location, Address>(k1, k2),
                        lr);
                this.cache.add(e);
            }
        } catch (Exception e) {
            // On a bad record, the entries read before it stay in the cache.
            LOG.info("WTF? not the list?", e);
            return;
        }
        parcel.recycle();
    }

    /**
     * Save values after 3 seconds (put into cache, lookup etc can happen in one bunch)
     */
    private void scheduleSave() {
        synchronized (this.cache) {
            if (this.refreshScheduled) {
                // already scheduled, piggy-backing here
                return;
            }
            // The flag merges every change made within the 3 s delay into one write. SaveTask
            // clears it before writing, so changes made during a write schedule another save.
            this.refreshScheduled = true;
        }
        UiThreads.postToUiDelayed(new SaveTask(this), 3000L);
    }

    /**
     * Chooses between the last fixes of the passive and network providers, treating an accuracy of
     * 0 as no accuracy. A null passive fix gives the network fix, which may be null. A network fix
     * that is null or has no accuracy gives the passive fix. A passive fix with no accuracy gives
     * the network fix. Otherwise the newer fix wins, by wall time before API 17 and by
     * elapsed-realtime nanos from then on, and a tie goes to network.
     */
    @SuppressLint("NewApi")
    static Location getLastKnownLocation() {
        Location last = null;
        final Context context = ElderixApplication.getAppContext();
        final LocationManager locationManager;
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return null;
            }
        } catch (Exception exc) {
            LOG.info("No location manager on device", exc);
            return null;
        }
        Location network = null;
        Location passive = null;

        try {
            // Each provider is asked separately, so a failure in one still leaves the other
            // usable.
            passive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (Exception exc) {
            // provider not available
        }
        try {
            network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception exc) {
            // provider not available
        }
        if (passive == null) {
            last = network;
        } else if (network == null || network.getAccuracy() == 0) {
            last = passive;
        } else {
            if (passive.getAccuracy() == 0) {
                last = network;
            } else {
                // both have an accuracy, let's get the most recent one
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    long ts = passive.getTime();
                    long nts = network.getTime();
                    if (ts > nts) {
                        last = passive;
                    } else {
                        last = network;
                    }
                } else {
                    long ts = passive.getElapsedRealtimeNanos();
                    long nts = network.getElapsedRealtimeNanos();
                    if (ts > nts) {
                        last = passive;
                    } else {
                        last = network;
                    }
                }
            }
        }
        return last;
    }

    /**
     * Returns a cached address for any location within 250 m. Otherwise it asks the platform
     * Geocoder, with US locale, for one result and stores it. A missing Geocoder, a failure or an
     * empty answer returns null and caches nothing, so the next call tries again.
     */
    Address lookupAddress(Location loc) {
        final Address cached = this.findCached(loc);
        if (cached != null) {
            return cached;
        }
        if (!Geocoder.isPresent()) {
            return null;
        }

        final Context context = ElderixApplication.getAppContext();
        final Geocoder geo = new Geocoder(context, Locale.US);
        final List<Address> addresses;
        try {
            addresses = geo.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch (Exception exc) {
            return null;
        }

        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        final Address adres = addresses.get(0);
        if (adres != null) {
            synchronized (this.cache) {
                // Checked again under the lock because another thread may have stored a nearby
                // entry since the first miss; a hit here also counts as a use.
                if (this.findCached(loc) == null) {
                    // Evicting before the insert keeps the list at 64 or fewer: 64 entries drop to
                    // 63, then the new entry makes 64.
                    if (this.cache.size() >= 64) {
                        this.evictOldest();
                    }
                    final Pair<Pair<Location, Address>, Long> newEntry = new Pair<Pair<Location, Address>, Long>(
                            new Pair<Location, Address>(loc, adres),
                            1L);

                    // New entries start at the front with use count 1, so evictOldest, which scans
                    // only the older half, does not reach them until they are pushed back.
                    this.cache.add(0, newEntry);
                    this.scheduleSave();
                }
            }
            return adres;
        } else {
            return null;
        }
    }

    /**
     * Scans the list in recency order for the first entry whose location is within 250 m. A hit
     * moves that entry to the front, raises its count by one and schedules a save. Example: an
     * entry at index 5 with count 3, found 120 m away, becomes index 0 with count 4. A null
     * argument never matches, and neither does an entry without a location.
     */
    private Address findCached(Location x) {
        if (x == null) {
            return null;
        }
        synchronized (this.cache) {
            for (int i = 0, j = this.cache.size(); i < j; ++i) {
                final Pair<Pair<Location, Address>, Long> pair = this.cache.get(i);


                final Location l0 = pair.first.first;
                if (l0 == null) {
                    continue;
                }
                float dx = x.distanceTo(l0);
                if (dx <= 250.0F) {
                    this.cache.remove(i);
                    final Pair<Pair<Location, Address>, Long> newEntry = new Pair<Pair<Location, Address>, Long>(
                            pair.first, pair.second + 1);

                    this.cache.add(0, newEntry);
                    this.scheduleSave();

                    return pair.first.second;
                }

            }
            return null;
        }
    }

    /**
     * Hits move entries to the front, so the back half holds the least recently used ones. Indices
     * size/2 through size-1 are scanned, and the <= makes the later index win a tie in count.
     * Example: at size 64, indices 32 to 63 are scanned; counts of 2 at 40 and at 60 remove index
     * 60. The list must not be empty.
     */
    private void evictOldest() {
        // evict the least used entry of the older half
        int size = this.cache.size();
        int half = size >> 1;
        int bestIdx = half;
        long v0 = this.cache.get(half).second;
        long vmin = v0;
        for (int i = half + 1, j = size; i < j; ++i) {
            long v1 = this.cache.get(i).second;
            if (v1 <= vmin) {
                vmin = v1;
                bestIdx = i;
            }
        }
        this.cache.remove(bestIdx);
    }

    /**
     * Starts a background lookup unless one is already running or the cached result is still
     * fresh.
     */
    public final void refresh() {
        this.scheduleLookup(SystemClock.elapsedRealtime());
    }

    /**
     * The NoopCallback marks the lookup as in flight, so further calls return early until
     * LookupTask empties waiters.
     */
    private synchronized void scheduleLookup(long now) {
        if (this.waiters.isEmpty()) {
            final Pair<Location, Address> cached = this.cachedWithin(now);
            if (cached == null) {
                this.waiters.add(new NoopCallback());
                UiThreads.instance.executeInBackground(new LookupTask(this, now));
            }
        }
    }

    private synchronized Pair<Location, Address> cachedWithin(long now) {
        if (this.cachedResult == null) {
            return null;
        }
        // Fresh for 1,800,000 ms counted from the scheduling time: scheduled at 0, a read at
        // 1,800,000 is still fresh and one at 1,800,001 is not.
        return now - this.cachedResult.second <= 1800000L ? this.cachedResult.first : null;
    }

    /**
     * Never waits for a lookup: returns the fresh result, or else the stale one (null if there is
     * none) while scheduling a new lookup. Example: a result from time 0 read at 1,900,000 returns
     * the old pair and queues a LookupTask.
     */
    public final Pair<Location, Address> getLocationAddress() {
        final long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            Pair<Location, Address> cached = this.cachedWithin(now);
            if (cached == null) {
                if (this.cachedResult != null) {
                    cached = this.cachedResult.first;
                }
                this.scheduleLookup(now);
            }
            return cached;
        }
    }

    /**
     * A null result adds nothing. The region attributes need a non-empty country code, and state
     * and zip are each added only when present.
     */
    public static void appendLocationAttributes(StringBuilder buf, Pair<Location, Address> result) {
        if (result != null) {
            final Location loc = result.first;
            buf.append(" l-lat=\"").append(loc.getLatitude()).append('"');
            buf.append(" l-long=\"").append(loc.getLongitude()).append('"');
            buf.append(" l-acc=\"").append(loc.getAccuracy()).append('"');
            buf.append(" l-provider=\"").append(loc.getProvider()).append('"');
            final Address addr = result.second;
            if (addr != null && !StringUtils.isEmpty(addr.getCountryCode())) {
                buf.append(" l-country=\"").append(XmlEscaper.escape(addr.getCountryCode())).append('"');
                if (!StringUtils.isEmpty(addr.getAdminArea())) {
                    buf.append(" l-state=\"").append(XmlEscaper.escape(addr.getAdminArea())).append('"');
                }
                if (!StringUtils.isEmpty(addr.getPostalCode())) {
                    buf.append(" l-zip=\"").append(XmlEscaper.escape(addr.getPostalCode())).append('"');
                }
            }
        }
    }
}
