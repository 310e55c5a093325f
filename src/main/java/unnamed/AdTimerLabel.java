/*
 * Shows a text view with a label and the whole seconds its ad has been on screen, for example "abc
 * 1:42". The periodic updater refreshes it every second while the view is attached to a window.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.widget.TextView;

final class AdTimerLabel extends TextView implements TickListener {
	private final PeriodicUiUpdater ticker = new PeriodicUiUpdater(this, 1000);
	private String label;
	private Ad2 ad;

	public AdTimerLabel(final Ad2 ad, final Context context) {
		super(context);
		this.ad = ad;
	}

	final void setLabel(final String lab) {
		this.label = lab;
		updateText();
	}

	/**
	 * The ticker runs only between attach and detach, so a label removed by hide stops updating.
	 */
	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		ticker.start();
	}

	@Override
	protected final void onDetachedFromWindow() {
		ticker.stop();
		super.onDetachedFromWindow();
	}

	@Override
	public final void updateText() {
		long elapsed = ad.accumulatedTime;
		if (ad.startTime != 0) {
			elapsed += SystemClock.elapsedRealtime() - ad.startTime;
		}
		setText(label + ":" + elapsed / 1000L);
	}
}
