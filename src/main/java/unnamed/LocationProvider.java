/*
 * Obtains one device location at a time and hands it to every waiting listener. requestLocation
 * queues the listener and, if no round is running, registers for updates from each enabled
 * provider matching the criteria and schedules an 8 second timeout. onLocationChanged keeps the
 * most accurate fix and ends the round early once it is within 10 meters. stop is reached by the
 * timeout, by an accurate fix or by having no providers; it unregisters, then calls onLocation or
 * onError on each queued listener and empties the queue.
 */
package unnamed;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.elderix.intandroid.ElderixApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationProvider implements LocationListener {
    private static final Logger log = LoggerFactory.getLogger(LocationProvider.class);
    /**
     * Shared instance; the constructor is protected, so other code uses this one object.
     */
    public static final LocationProvider INSTANCE = new LocationProvider();
    /**
     * Last fix handed to listeners, kept between rounds; null until a round first succeeds.
     */
    private Location location;
    /**
     * Most accurate fix of the current round, reset to null when a round starts.
     */
    private Location bestLocation;
    /**
     * True from the start of a round until stop, so only one round runs at a time.
     */
    private boolean active = false;
    /**
     * Listeners waiting on the current round; being a set, one listener added twice is called
     * once.
     */
    private final Set<LocationListener2> listeners = new HashSet<LocationListener2>();
    /**
     * Zero until the first successful round, then the time of the latest success in milliseconds
     * since the epoch.
     */
    private long fixTime = 0L;
    private String failureReason = null;
    /**
     * Posted to the main handler for 8 seconds per round; running it ends the round with whatever
     * fix is best so far, and stop removes it when the round ends sooner.
     */
    private final Runnable timeoutTask = new Runnable() {
        public final void run() {
            LocationProvider.this.stop();
        }
    };
    private final Criteria criteria = new Criteria();

    protected LocationProvider() {
        // 1 is Criteria.ACCURACY_FINE; cost is allowed and altitude, bearing and speed are not
        // required.
        this.criteria.setAccuracy(1);
        this.criteria.setAltitudeRequired(false);
        this.criteria.setBearingRequired(false);
        this.criteria.setCostAllowed(true);
        this.criteria.setSpeedRequired(false);
    }

    /**
     * Returns the live object, so changes to it affect the provider list of the next round.
     */
    public final Criteria getCriteria() {
        return this.criteria;
    }

    public final void requestLocation(LocationListener2 listener) {
        this.listeners.add(listener);
        if (this.active) {
            // a request is already running; the listener is served when it ends
            return;
        }
        this.active = true;
        this.bestLocation = null;
        this.failureReason = null;

        LocationManager locationManager = (LocationManager)ElderixApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // Only providers that are enabled and meet the criteria are listed.
        List<String> providers = locationManager.getProviders(this.criteria, true);
        if ((providers == null) || (providers.isEmpty())) {
            // The reason is set before stop, which passes it to every waiting listener's onError.
            this.failureReason = "No available location providers. Please enable location services on your device.";
            this.stop();
            return;
        }
        for (String p : providers) {
            // Zero minimum time and distance ask each provider for every update it produces.
            locationManager.requestLocationUpdates(p, 0L, 0.0F, this);
        }
        UiThreads.mainHandler.postDelayed(this.timeoutTask, 8000L);
    }


    public final Location getLocation() {
        return this.location;
    }

    public final long getFixTime() {
        return this.fixTime;
    }

    public void onLocationChanged(Location location) {
        // A smaller getAccuracy is a tighter radius in meters: a fix of 25 replaces one of 40,
        // never the reverse.
        if ((this.bestLocation == null) || (location.getAccuracy() < this.bestLocation.getAccuracy())) {
            this.bestLocation = location;
        }
        // A fix under 10 meters ends the round before the 8 second timeout.
        if ((this.bestLocation != null) && (this.bestLocation.getAccuracy() < 10.0F)) {
            this.stop();
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    final void stop() {
        // Repeated calls do nothing until the next request starts a round.
        if (!this.active)
            return;
        this.active = false;
        ((LocationManager)ElderixApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        UiThreads.mainHandler.removeCallbacks(this.timeoutTask);
        if (this.bestLocation == null) {
            log.error("no location obtained: {}", this.failureReason);
            for (LocationListener2 l : this.listeners)
                l.onError(this.failureReason != null ? this.failureReason : "No location information received");
            this.listeners.clear();
            return;
        }
        // The best fix becomes the location returned by getLocation, stamped with the current
        // time.
        this.location = this.bestLocation;
        this.fixTime = System.currentTimeMillis();
        for (LocationListener2 l : this.listeners)
            l.onLocation(this.location);
        this.listeners.clear();
    }

    /**
     * Adds seven children to el: latitude, longitude, altitude, horizontal accuracy, bearing,
     * speed and provider name.
     */
    public static void writeTo(XmlElement el, Location location) {
        el.addChild(XmlElement.create("lat", location.getLatitude()));
        el.addChild(XmlElement.create("lon", location.getLongitude()));
        el.addChild(XmlElement.create("alt", location.getAltitude()));
        el.addChild(XmlElement.create("acc-h", location.getAccuracy()));
        el.addChild(XmlElement.create("br", location.getBearing()));
        el.addChild(XmlElement.create("spd", location.getSpeed()));
        el.addChild(XmlElement.create("p", location.getProvider()));
    }
}
