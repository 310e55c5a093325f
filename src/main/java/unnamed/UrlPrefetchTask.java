/*
 * Requests each URL in a list on a background thread and reads and throws away each response body.
 * Protocol and I/O errors are logged for the failing URL, and the loop moves on to the next one.
 */
package unnamed;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.elderix.intandroid.ad.ntv.NonHtmlNativeAdView;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class UrlPrefetchTask extends AsyncTask<ArrayList<String>, Void, Boolean> {

	private UrlPrefetchTask() {
	}

	public UrlPrefetchTask(byte ignored) {
		this();
	}

	private static Boolean prefetchUrls(ArrayList<String>... urls) {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		HttpContext prefetchContext = new BasicHttpContext();
		HttpGet prefetchGet;
		// Only the first list passed to execute is read; any further lists are ignored.
		for (String url : urls[0]) {
			prefetchGet = new HttpGet(url);
			try {
				HttpEntity prefetchEntity = httpClient.execute(prefetchGet, prefetchContext).getEntity();
				if (prefetchEntity != null) {
					// Consuming the entity reads the body to the end, which frees the connection
					// so the shared client can make the next request.
					prefetchEntity.consumeContent();
				}
			} catch (ClientProtocolException e) {
				NonHtmlNativeAdView.getLog().error("Error accessing the url {}", e.getMessage());
			} catch (IOException e) {
				NonHtmlNativeAdView.getLog().error("Error accessing the url {}", e.getMessage());
			}
		}
		httpClient.close();
		// Returns true whether or not any of the requests succeeded.
		return true;
	}

	@Override
	protected Boolean doInBackground(ArrayList<String>... params) {
		return prefetchUrls(params);
	}

}
