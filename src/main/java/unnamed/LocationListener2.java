/*
 * Callback pair through which a location request reports its outcome.
 */
package unnamed;

import android.location.Location;

public abstract interface LocationListener2 {
    public abstract void onLocation(Location location);

    public abstract void onError(String message);
}
