/*
 * Runs the lookup started by LocationCache.scheduleLookup. It reads the last known location and
 * reverse-geocodes it through lookupAddress. A successful pair is stored in cachedResult, stamped
 * with the time the lookup was scheduled, and every waiting callback then gets that pair, or null
 * on any failure. Emptying waiters ends the in-flight state, so the next stale read can start a
 * new lookup, while a failure leaves cachedResult unchanged.
 */
package unnamed;

import android.location.Address;
import android.location.Location;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

final class LookupTask implements Runnable {

    private LocationCache locationCache;

    private long time;

    LookupTask(LocationCache locationCache, long time) {
        this.locationCache = locationCache;
        this.time = time;
    }

    @Override
    public final void run() {
        final Location loc;
        {
            loc = LocationCache.getLastKnownLocation();
            if (loc == null) {
                List<ResultHandler<Pair<Location, Address>>> awake = new ArrayList<ResultHandler<Pair<Location, Address>>>();
                synchronized (this.locationCache) {
                    // Waiters are copied and cleared under the cache object's lock and called
                    // after it is released, so callbacks run without that lock held.
                    awake.addAll(this.locationCache.waiters);
                    this.locationCache.waiters.clear();
                }
                for (final ResultHandler<Pair<Location, Address>> z : awake) {
                    try {
                        // A callback that throws is logged, and the rest are still called.
                        z.accept(null);
                    } catch (Exception exc) {
                        LocationCache.LOG.info("Cannot invoke location callback", exc);
                    }
                }
                return;
            }
        }
        final Address loadedAddress = this.locationCache.lookupAddress(loc);
        if (loadedAddress == null) {
            List<ResultHandler<Pair<Location, Address>>> awake = new ArrayList<ResultHandler<Pair<Location, Address>>>();
            synchronized (this.locationCache) {
                awake.addAll(this.locationCache.waiters);
                this.locationCache.waiters.clear();
            }
            for (final ResultHandler<Pair<Location, Address>> z : awake) {
                try {
                    z.accept(null);
                } catch (Exception exc) {
                    LocationCache.LOG.info("Cannot invoke location callback", exc);
                }
            }
        } else {
            Pair<Location, Address> result = new Pair<Location, Address>(loc, loadedAddress);
            synchronized (this.locationCache) {
                // Stamped with the scheduling time, not the finish time, so a slow lookup ages
                // from the moment it was requested.
                this.locationCache.cachedResult =
                        new Pair<Pair<Location, Address>, Long>(
                                result,
                                this.time);
            }
            List<ResultHandler<Pair<Location, Address>>> awake = new ArrayList<ResultHandler<Pair<Location, Address>>>();
            synchronized (this.locationCache) {
                awake.addAll(this.locationCache.waiters);
                this.locationCache.waiters.clear();
            }
            for (final ResultHandler<Pair<Location, Address>> z : awake) {
                try {
                    z.accept(result);
                } catch (Exception exc) {
                    LocationCache.LOG.info("Cannot invoke location callback", exc);
                }
            }
        }
    }
}
