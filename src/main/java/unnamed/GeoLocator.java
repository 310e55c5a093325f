package unnamed;

/**
 * Where the server places this device: the geo string ("CC|..." with the country code first)
 * that the connection and the relay hand over, and the location the geo lookup returns.
 */
public final class GeoLocator {
    private static final GeoLocator instance = new GeoLocator();

    private volatile String geo;
    private volatile String location;

    private GeoLocator() {
    }

    public static GeoLocator getInstance() {
        return instance;
    }

    /** The geo string, null until the server sent one. */
    public static String getGeo() {
        return instance.geo;
    }

    /** The location of the geo lookup, null until it answered. */
    public static String getLocation() {
        return instance.location;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /** The country code in front of the geo string's first '|', null without one. */
    public String getCountryCode() {
        String g = geo;
        int ix = g == null ? -1 : g.indexOf('|');
        return ix < 0 ? null : g.substring(0, ix);
    }
}
