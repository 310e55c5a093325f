/*
 * Downloads a logo bitmap on a background thread and sets it on an image view. On the UI thread,
 * it first checks that the ad view's landing URL still equals the URL this task was built with; if
 * not, the bitmap is discarded.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.elderix.intandroid.ad.ntv.NonHtmlNativeAdView;

import java.net.URL;

public final class LogoLoadTask extends AsyncTask<Void, Void, Bitmap> {

	private ImageView imageView;

	private String logoUrl;

	private NonHtmlNativeAdView adView;

	@Override
	protected Bitmap doInBackground(Void... p) {
		return downloadBitmap();
	}

	@Override
	protected void onPostExecute(Bitmap logoBitmap) {
		// On a mismatch the task only logs a message, and the image view keeps whatever it showed
		// before.
		if (!StringUtils.areEqual(NonHtmlNativeAdView.getLandingUrl(adView), logoUrl)) {
			NonHtmlNativeAdView.getLog().info("throw away old logo bitmap");
		} else {
			imageView.setImageBitmap(logoBitmap);
		}
	}

	public LogoLoadTask(NonHtmlNativeAdView adView, ImageView imageView, String logoUrl) {
		super();
		this.adView = adView;
		this.imageView = imageView;
		this.logoUrl = logoUrl;
	}

	private Bitmap downloadBitmap() {
		Bitmap bitmap = null;
		try {
			URL url = new URL(logoUrl);
			Bitmap bitmapOriginal;
			// Any failure, such as a malformed URL, a network error or an exception while
			// decoding, is caught below and yields null. onPostExecute still passes that null to
			// setImageBitmap when the URLs match.
			bitmapOriginal = BitmapFactory.decodeStream(url.openStream());
			bitmap = bitmapOriginal;
		} catch (Exception e) {
			NonHtmlNativeAdView.getLog().error("Error downloading image url {}", e.getMessage());
		}
		return bitmap;
	}
}
