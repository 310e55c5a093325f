/*
 * Writes the address cache to the private file acache.parcel.gz as a gzipped Parcel, in the record
 * layout LocationCache.load reads back. It clears refreshScheduled first, so changes made while it
 * writes schedule another save.
 */
package unnamed;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.util.Pair;

import com.elderix.intandroid.ElderixApplication;

import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

final class SaveTask implements Runnable {
    private LocationCache locationCache;

    SaveTask(LocationCache locationCache) {
        this.locationCache = locationCache;
    }

    @Override
    public final void run() {
        synchronized (this.locationCache.cache) {
            this.locationCache.refreshScheduled = false;
        }
        try {
            Parcel parcel = Parcel.obtain();
            // The entries are copied into the parcel under the cache list's monitor; compressing
            // and writing the file happen after the lock is released.
            synchronized (this.locationCache.cache) {
                for (final Pair<Pair<Location, Address>, Long> me : this.locationCache.cache) {
                    Pair<Location, Address> entry = me.first;
                    parcel.writeParcelable(entry.first, 0);
                    parcel.writeParcelable(entry.second, 0);
                    parcel.writeLong(me.second);
                }
            }
            byte[] asSaved = parcel.marshall();
            final OutputStream output = new GZIPOutputStream(
                    ElderixApplication.getAppContext().openFileOutput(
                            "acache.parcel.gz", Context.MODE_PRIVATE));
            output.write(asSaved);
            output.close();
            parcel.recycle();
        } catch (Exception exc) {
            // A failed save is only logged; the in-memory cache is unaffected, and the next change
            // schedules another attempt.
            LocationCache.LOG.info("Failed to save address cache", exc);
        }
    }
}
