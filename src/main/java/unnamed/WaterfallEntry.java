/*
 * Holds one ad's waterfall settings (priority, weight, load timeout, default display timeout) and
 * the rules that use them. It defines the ordering used to sort candidates, the availability test
 * and how the display time is chosen from the bid price.
 */
package unnamed;

import java.util.Comparator;

final class WaterfallEntry {
	/**
	 * Lower priority comes first; with equal priority the higher weight wins, e.g. weight 70
	 * before 50.
	 */
	static final Comparator<WaterfallEntry> priorityOrder = new Comparator() {
		@Override
		public final int compare(final Object o1, final Object o2) {
			final WaterfallEntry e1 = (WaterfallEntry) o1;
			final WaterfallEntry e2 = (WaterfallEntry) o2;
			final int d = e1.priority - e2.priority;
			return d == 0 ? e2.weight - e1.weight : d;
		}
	};
	final Ad2 ad;
	/**
	 * Seconds allowed for a load before the manager times it out; defaultTimeout is the display
	 * time used when there is no bid price.
	 */
	double timeout;
	int weight;
	int priority;
	boolean enabled;
	private double defaultTimeout;

	WaterfallEntry(final Ad2 ad) {
		this.ad = ad;
	}

	/**
	 * Needs priority at least 0 and weight above 0; canUseFallback true rejects every entry.
	 */
	final boolean isAvailable(final boolean canUseFallback) {
		return priority >= 0 && weight > 0 && Ad2.not(canUseFallback);
	}

	@Override
	public final String toString() {
		return "awc for " + ad.key + " p=" + priority + " w=" + weight;
	}

	/**
	 * A positive bid price for the placement is used as the time; otherwise the default applies,
	 * e.g. bid 0 and default 65 give 65.
	 */
	final double getTimeoutFor(final String key) {
		final double bidPrice = ad.getBidPrice(key);
		return bidPrice > 0 ? bidPrice : defaultTimeout;
	}

	final void setDefaultTimeout(final double defaultTimeout) {
		this.defaultTimeout = defaultTimeout;
	}
}
