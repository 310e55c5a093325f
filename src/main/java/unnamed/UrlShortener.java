/*
 * Asks the short link server, on a background thread, for a short URL that points at a
 * destination. A text body with the app version, user, destination and coordinates is handed with
 * the connection to RequestSigner. The whole response text, or null on any failure, goes to the
 * callback on the UI thread.
 */
package unnamed;

import android.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlShortener {
    static final Logger log = LoggerFactory.getLogger(UrlShortener.class);

    public static final UrlShortener INSTANCE = new UrlShortener();

    public final void shorten(final Location location, final String url, final String user, final ResultHandler<String> callback) {
        UiThreads.instance.executeInBackground(new Runnable() {
            public final void run() {
                try {
                    // The connection is opened before the body is built; %f writes six decimals,
                    // so a longitude of 2.35 is sent as 2.350000.
                    HttpURLConnection conn = (HttpURLConnection)new URL("http://shortlink.example/shorten").openConnection();

                    // The body is newline-separated key=value lines; the coordinates take a decimal
                    // point whatever the device's locale.
                    StringBuffer sb = new StringBuffer(512)
                            .append(String.format("v=%s\n", AppSettings.instance.getAppVersionName()))
                            .append(String.format("user=%s\n", user))
                            .append(String.format("dest=%s\n", url))
                            .append(String.format(Locale.US, "longitude=%f\n", location.getLongitude()))
                            .append(String.format(Locale.US, "latitude=%f\n", location.getLatitude()));
                    conn.setRequestProperty("Content-Type", "text/plain");
                    // The body text and the connection go to RequestSigner; the response code is
                    // read only after it returns.
                    RequestSigner.instance.sign(sb.toString(), conn);

                    int code = conn.getResponseCode();
                    // Codes above 299 and I/O errors both give the callback null.
                    if (code > 299) {
                        UrlShortener.deliver(callback, null);
                        return;
                    }

                    BufferedReader rdr = new BufferedReader(StringUtils.toReader(conn.getInputStream()));
                    // Every line, the last included, ends with a newline, so a one-line reply of
                    // abc arrives as abc followed by a newline.
                    StringBuilder sb1 = new StringBuilder(2048);
                    String l = rdr.readLine();
                    while (l != null) {
                        sb1.append(l).append('\n');
                        l = rdr.readLine();
                    }
                    rdr.close();
                    UrlShortener.deliver(callback, sb1.toString());
                } catch (IOException e) {
                    log.error("shortener error", e);
                    UrlShortener.deliver(callback, null);
                }
            }
        });
    }

    /**
     * Runs the callback on the UI thread, whatever thread produced the result.
     */
    static void deliver(final ResultHandler<String> callback, final String url) {
        UiThreads.postToUi(new Runnable() {
            public final void run() {
                callback.accept(url);
            }
        });
    }
}
