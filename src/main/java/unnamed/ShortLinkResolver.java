/*
 * Turns short links into map locations and opens them. resolve takes the code from a short link
 * and answers from an in-memory cache when it can. Otherwise it asks the short link server on a
 * background thread for a latitude,longitude pair and caches the result. Every outcome, null on
 * any failure included, reaches the callback through deliver on the UI thread. openLocation shows
 * a location in a maps app through a geo: URI, or in a web map page when no app handles that, or
 * opens a given fallback URL when the location is null.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortLinkResolver {
    static final Logger log = LoggerFactory.getLogger(ShortLinkResolver.class);

    /**
     * [^/]+ takes a single path segment, so a link with a further slash matches only up to that
     * slash.
     */
    public static final Pattern SHORT_LINK_PATTERN = Pattern.compile("http://shortlink.example/[^/]+");

    private static Pattern expandPattern = Pattern.compile("http://shortlink.example/([^/]+)");
    public static final ShortLinkResolver INSTANCE = new ShortLinkResolver();
    /**
     * Coordinates keyed by short code, kept for the life of the process; an entry is added after
     * every success code, even when the reply did not parse into two parts.
     */
    final Map<String, Location> cache = new HashMap<String, Location>();

    protected ShortLinkResolver() {
    }

    /**
     * Tests only the prefix, so the bare prefix with nothing after it also counts.
     */
    public static boolean isShortLink(String url) {
        return StringUtils.startsWith(url, "http://shortlink.example/");
    }

    public final void resolve(final String url, final ResultHandler<Location> callback) {
        Matcher m = expandPattern.matcher(url);
        // The pattern has one group, so this fails only when no short link is found, and the
        // callback gets null.
        if (!m.find() || m.groupCount() != 1) {
            deliver(callback, null);
            return;
        }

        final String code = m.group(1);
        // A cached code is answered without a request, still through deliver so the callback runs
        // on the UI thread.
        final Location placeLocation = cache.get(code);
        if (placeLocation != null) {
            deliver(callback, placeLocation);
            return;
        }

        // not cached yet: ask the server to expand the code in the background
        UiThreads.instance.executeInBackground(new Runnable() {
            public final void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection)new URL(String.format("http://shortlink.example/expand/%s", code)).openConnection();
                    conn.setRequestProperty("Content-Type", "text/plain");
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(60000);
                    conn.setAllowUserInteraction(false);
                    conn.setDoInput(true);
                    conn.setRequestMethod("GET");

                    int responseCode = conn.getResponseCode();
                    // Codes above 299 answer null and cache nothing.
                    if (responseCode > 299) {
                        deliver(callback, null);
                        return;
                    }
                    BufferedReader rdr = new BufferedReader(StringUtils.toReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder(512);
                    // Lines are joined with a newline, so the last coordinate carries a trailing
                    // newline.
                    String l = rdr.readLine();
                    while (l != null) {
                        sb.append(l).append('\n');
                        l = rdr.readLine();
                    }
                    rdr.close();

                    // the response is "latitude,longitude"
                    String[] parts = sb.toString().split(",");
                    Location loc = new Location("shortlink");
                    // A body of 48.85,2.35 gives the parts 48.85 and 2.35 plus a newline, and
                    // Double.valueOf trims the whitespace so both parse; a body without exactly
                    // one comma leaves the new Location at 0,0, and that result is cached and
                    // delivered.
                    if (parts != null && parts.length == 2) {
                        // Double.valueOf throws NumberFormatException on malformed text; it is
                        // caught below and the callback gets null.
                        loc.setLatitude(Double.valueOf(parts[0]));
                        loc.setLongitude(Double.valueOf(parts[1]));
                    }
                    ShortLinkResolver.this.cache.put(code, loc);
                    deliver(callback, loc);
                } catch (IOException | NumberFormatException e) {
                    log.error("expander error", e);
                    deliver(callback, null);
                }
            }
        });
    }

    /**
     * Posts the result to the UI thread, so callers get the callback there whatever thread
     * resolved it.
     */
    static void deliver(final ResultHandler<Location> callback, final Location location) {
        UiThreads.postToUi(new Runnable() {
            public final void run() {
                callback.accept(location);
            }
        });
    }

    /**
     * A null location with no fallback URL does nothing.
     */
    public static void openLocation(Activity activity, Location location, String fallbackBrowserUrl) {
        if (location == null) {
            if (fallbackBrowserUrl != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackBrowserUrl)));
            }
            return;
        }

        PackageManager packageManager = activity.getPackageManager();
        // Concatenating a double always writes a decimal point; for 48.85 and 2.35 the URI is
        // geo:48.85,2.35 with zoom 16 and the encoded pair as the query.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("geo:"
                        + location.getLatitude() + ","
                        + location.getLongitude()
                        + "?z="
                        + 16
                        + "&q=" + StringUtils.urlEncode(location.getLatitude() + "," + location.getLongitude())));
        // The geo: intent is started only when some installed activity can handle it.
        if (!packageManager.queryIntentActivities(intent, 0).isEmpty()) {
            activity.startActivity(intent);
            return;
        }

        // no maps application installed: open the location in the browser
        final String mapURL = "https://maps.google.com/?q=" + StringUtils.urlEncode(location.getLatitude() + "," + location.getLongitude());

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapURL));
        activity.startActivity(intent);
    }
}
