/*
 * Represents one ad source, keyed by a lowercased name, and tracks how long its view has been on
 * screen. load records the target activity and container and applies the server's geo restriction.
 * It then either reports a cached success at once or clears its state and calls the subclass
 * reset. notifyLoaded reports the result on the UI thread and, while the ad is active, displayView
 * attaches the view and starts the timer. hide detaches the view and adds the running span to
 * accumulatedTime, which isFreshFor, getElapsedTime and the timer label read.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.elderix.intandroid.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Ad2 {
	private static final Logger log = LoggerFactory.getLogger(Ad2.class);
	/**
	 * Shared by every instance; each label shown increments it, so labels carry one running number
	 * across all ads.
	 */
	private static int viewCount = 0;
	/**
	 * Static, so result delivery in notifyLoaded is serialized across all ads, not per instance.
	 */
	static final Object lock = new Object();
	protected Activity activity;
	private ViewGroup container;
	protected final String key;
	protected AdManager.AdListener2 listener;
	/**
	 * Set by load and cleared by hide; notifyLoaded attaches the view only while this is true.
	 */
	protected boolean active;
	/**
	 * Elapsed-realtime of the first timer start since the last fresh load; 0 means not yet set.
	 */
	protected long firstRequestTime;
	/**
	 * Task id of the activity the view was built for; a load from a different task clears ready.
	 */
	private int taskId;
	boolean ready;
	/**
	 * Milliseconds shown over finished display spans; startTime is the start of the current span,
	 * or 0 when no span is running.
	 */
	long accumulatedTime;
	long startTime;

	public Ad2(final String key) {
		// A null key throws here; map and config lookups use this lowercased form, so
		// configuration keys must be lowercase to match.
		this.key = key.toLowerCase();
	}

	static boolean not(final boolean val) {
		return !val;
	}

	@Override
	public String toString() {
		return "ad " + key;
	}

	public final void start() {
		startTimer();
	}

	/**
	 * Only starts a span when none is running, so repeated calls keep the earlier start;
	 * firstRequestTime is kept until a fresh load zeroes it.
	 */
	protected void startTimer() {
		if (startTime == 0) {
			startTime = SystemClock.elapsedRealtime();
			if (firstRequestTime == 0) {
				firstRequestTime = startTime;
			}
		}
	}

	/**
	 * Captures the activity at call time; the posted task drops the result if load has since moved
	 * this ad to another activity, and nothing is posted when no activity is set.
	 */
	protected final synchronized void notifyLoaded(final boolean success) {
		final Activity activity = this.activity;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					synchronized (lock) {
						// only report for the activity that requested this load
						if (Ad2.this.activity == activity) {
							listener.onAdResult(Ad2.this, success);
							if (success) {
								ready = true;
								if (active) {
									displayView();
								}
							}
							else {
								ready = false;
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Geo example: restriction "!ab,cd" with geo code "ab|x" strips the '!', finds "ab", and
	 * negates to blocked. "ab,cd" with code "ef|x" is blocked, and an empty restriction allows
	 * everything.
	 */
	protected synchronized void load(final Activity activity, final ViewGroup container, final boolean fresh) {
		this.activity = activity;
		this.container = container;
		String geo = ServerConfig.INSTANCE.adGeoRestrictions(key);
		boolean ok;
		if (StringUtils.isEmpty(geo)) {
			ok = true;
		}
		else {
			// A leading '!' makes the list an exclusion list; a bare "!" leaves nothing to test
			// and blocks the ad.
			boolean include = geo.charAt(0) != '!';
			if (include || (geo = geo.substring(1)).length() != 0) {
				final String geoCode = GeoLocator.getGeo();
				if (StringUtils.isEmpty(geoCode)) {
					ok = true;
				}
				else {
					// Only the part before '|' is compared; a missing code or a code without '|'
					// lets the ad through.
					final int ix = geoCode.indexOf('|');
					if (ix < 0) {
						ok = true;
					}
					else {
						ok = geo.contains(geoCode.substring(0, ix));
						if (!include) {
							ok = not(ok);
						}
					}
				}
			}
			else {
				ok = false;
			}
		}
		if (!ok) {
			ready = false;
			notifyLoaded(false);
		}
		else {
			final int taskId = activity.getTaskId();
			if (taskId != this.taskId) {
				ready = false;
			}
			// Without a built view, subclass state is reset and the current task becomes the
			// owner.
			if (getAdView() == null) {
				resetState();
				this.taskId = taskId;
			}
			active = true;
			// A fresh request or an unready ad discards cached time and readiness before reset;
			// otherwise the cached ad is reported as loaded again.
			if (!isReady() || fresh) {
				ready = false;
				accumulatedTime = 0L;
				firstRequestTime = 0L;
				reset();
			}
			else {
				notifyLoaded(true);
			}
		}
	}

	protected String getSubtitle() {
		return null;
	}

	/**
	 * The startTime check makes this a no-op while a span runs, so a view already shown is not
	 * attached twice before hide.
	 */
	protected final void displayView() {
		if (startTime == 0) {
			final String subtitle;
			final View view = attachView();
			if (view != null) {
				if (container != null) {
					view.setBackgroundResource(R.drawable.adframe);
					startTimer();
					if (AppSettings.instance.isAdLabelsOn()) {
						final ViewGroup.LayoutParams textParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						final AdTimerLabel label = new AdTimerLabel(this, container.getContext());
						label.setLayoutParams(textParams);
						// Example label: key "abc", subtitle "x", label number 2 and counter now 7
						// give "abc-x 2,7".
						final StringBuilder w = new StringBuilder(16).append(key);
						subtitle = getSubtitle();
						if (!StringUtils.isEmpty(subtitle)) {
							w.append('-').append(subtitle);
						}
						w.append(' ');
						final int n = getLabelNumber();
						if (n != 0) {
							w.append(n).append(',');
						}
						label.setLabel(w.append(++viewCount).toString());
						label.setTextColor(Color.WHITE);
						label.setShadowLayer(3, 2, 2, Color.BLACK);
						container.addView(label);
					}
					final String event = key + "-shown";
					AdManager.INSTANCE.getPlacementKey();
					AnalyticsTracker.instance.trackUiEvent(event);
				}
			}
		}
	}

	protected int getLabelNumber() {
		return 0;
	}

	/**
	 * Returns the view unchanged when it already sits in the container. It returns null when
	 * another non-label view occupies the container. On an exception it still returns the view
	 * after logging.
	 */
	private View attachView() {
		View view = getAdView();
		boolean move = false;
		final ViewParent p = view.getParent();
		try {
			if (p != this.container) {
				try {
					final ViewGroup parent = (ViewGroup) view.getParent();
					if (parent != null) {
						parent.removeView(view);
					}
				}
				catch (final Exception e) {
					log.warn("Cannot remove from parent", e);
				}
				// The container counts as free when it is empty or holds only this view and timer
				// labels.
				final int dn = container.getChildCount();
				if (dn == 0) {
					move = true;
				}
				else {
					boolean other = false;
					View oav;
					for (int i = 0; i < dn; ++i) {
						oav = container.getChildAt(i);
						if (oav != view && !(oav instanceof AdTimerLabel)) {
							other = true;
							break;
						}
					}
					move = !other;
				}
				if (move) {
					// Clearing first drops old timer labels before the view is added.
					container.removeAllViews();
					final ViewGroup parent = (ViewGroup) view.getParent();
					if (parent != null) {
						parent.removeView(view);
						log.warn("Parent HAD to be null here, but somehow it wasn't {}, so we detached view from parent again", parent);
					}
					container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
				}
				else {
					// another ad view already occupies the container
					view = null;
				}
			}
		}
		catch (final Exception e) {
			log.warn("The problem with showing view", e);
		}
		return view;
	}

	protected abstract View getAdView();

	protected abstract void resetState();

	protected abstract void reset();

	protected boolean isReady() {
		return ready;
	}

	/**
	 * With timeout 65 s the ad counts as fresh while accumulatedTime is under 65000 − 10000 =
	 * 55000 ms.
	 */
	protected final boolean isFreshFor(final double timeout) {
		return isReady() && accumulatedTime < 1000 * timeout - DateUtils.SECOND_IN_MILLIS * 10;
	}

	/**
	 * Example: a span started at 100000 ms and hidden at 130000 ms adds 30000 to accumulatedTime
	 * and stops the timer.
	 */
	protected final synchronized void hide() {
		final View v = getAdView();
		if (container != null && v != null) {
			try {
				container.removeView(v);
				container.removeAllViews();
			}
			catch (final Exception ex) {
				log.info("An error occurred while hiding {}:{} {}, will destroy it", new Object[]{key, ex.getClass().getName(), ex.getMessage()});
			}
		}
		container = null;
		if (startTime != 0 && startTime != 0) {
			accumulatedTime += SystemClock.elapsedRealtime() - startTime;
			startTime = 0;
		}
		active = false;
	}

	protected double getBidPrice(final String placementKey) {
		return 0.0;
	}

	/**
	 * Adds the running span, if any, to the finished ones; same sum the timer label shows.
	 */
	protected final long getElapsedTime() {
		return startTime == 0 ? accumulatedTime : accumulatedTime + SystemClock.elapsedRealtime() - startTime;
	}

	protected boolean canShowNow() {
		return false;
	}

	protected void onShown() {
	}
}
