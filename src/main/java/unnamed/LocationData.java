package unnamed;

/**
 * Four texts an info message carries about one place or member: a label, an address, a URL and a
 * summary.
 */
public final class LocationData {
    public final String label;
    public final String address;
    public final String url;
    public final String summary;

    public LocationData(String label, String address, String url, String summary) {
        this.label = label;
        this.address = address;
        this.url = url;
        this.summary = summary;
    }
}
