/*
 * Sends event batches to an HTTP endpoint as gzip-compressed XML. deliver reads the URL and the
 * enabled flag from ServerConfig on the caller's thread. A background task then builds the XML
 * through ActivityThemer, gzips it and posts it with a new client, shutting down that client's
 * connection manager afterwards. Any exception ends the task without a retry or a log entry, and
 * configure does nothing.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpEventTracker implements EventTracker {
	final static Logger log = LoggerFactory.getLogger(HttpEventTracker.class);
	@Override
	public void configure(final Object... args) { }

	@Override
	public final void deliver(final ArrayList<AppEvent> events) {
		final String eventTrackingURL = ServerConfig.INSTANCE.getEventTrackingURL();
		if (ServerConfig.INSTANCE.getEventTrackingEnabled()) {
			UiThreads.instance.executeInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						// A fixed default endpoint is used when the configuration gives no URL.
						final String url = eventTrackingURL != null ? eventTrackingURL : "http://events.example/app-event-tracker/log/";
						final String payload = ActivityThemer.buildTrackingXml(events);
						final HttpClient httpClient = new DefaultHttpClient();
						try {
							final HttpPost post = new HttpPost(url);
							post.addHeader("Charset", "UTF-8");
							post.addHeader("Content-Type", "application/gzip");
							post.setEntity(new ByteArrayEntity(ActivityThemer.gzipString(payload)));
							httpClient.execute(post);
						} catch (final ClientProtocolException ex) {
							return;
						} catch (final IOException ex) {
							return;
						} finally {
							httpClient.getConnectionManager().shutdown();
						}
					} catch (final Exception ex) { }
				}
			});
		}
	}
}
