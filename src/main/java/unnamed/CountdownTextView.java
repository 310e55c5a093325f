/*
 * Shows a label followed by the ad view's visible time in whole seconds, refreshed once a second
 * by a periodic updater that runs only while the view is attached to a window.
 */
package unnamed;

import android.content.Context;
import android.widget.TextView;

import com.elderix.intandroid.ad.ntv.NativeAdView;

public final class CountdownTextView extends TextView implements TickListener {
	private final PeriodicUiUpdater ticker = new PeriodicUiUpdater(this, 1000);

	private NativeAdView adView;
	private String label;

	public CountdownTextView(NativeAdView binder, Context context) {
		super(context);
		this.adView = binder;
	}

	public void setLabel(String label) {
		this.label = label;
		updateText();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ticker.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		ticker.stop();
		super.onDetachedFromWindow();
	}

	@Override
	public void updateText() {
		long left = adView.getVisibleTime();
		// Integer division drops the milliseconds, so 4999 ms shows as 4; if setLabel has not been
		// called yet, the label part prints as "null".
		setText(label + ":" + left / 1000);
	}
}
