/*
 * Builds, for one placement, the set of waterfall entries from the registered ads and chooses
 * which ad to load next. configure applies a semicolon-separated list of
 * key:priority:weight:defaultTimeout:timeout:flags tokens. refresh rebuilds the sorted candidate
 * list. pickEntry prefers a forced key, then keeps a still-fresh current ad, then draws by weight
 * among the top-priority candidates.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AdWaterfall {
	private static final Logger log = LoggerFactory.getLogger(AdWaterfall.class);
	private static final Random random = new Random();
	final String key;
	private final Map<String, WaterfallEntry> entries = new HashMap<String, WaterfallEntry>();
	private final List<WaterfallEntry> candidates = new ArrayList<WaterfallEntry>();
	private final boolean fallback;

	AdWaterfall(final String key, final Collection<Ad2> ads, final boolean fallback) {
		this.key = key;
		this.fallback = fallback;
		// One entry per ad key, with 120 s default timeout and 2 s load timeout until configure
		// overrides them.
		for (final Ad2 ad : ads) {
			final WaterfallEntry wfa = new WaterfallEntry(ad);
			wfa.setDefaultTimeout(120);
			wfa.timeout = 2.0;
			wfa.enabled = true;
			entries.put(ad.key, wfa);
		}
		configure("s2s:0:50:65:4:1;mop:1:70:65:4:1;mme:1:50:65:4:1;mcx:1:50:65:2:0;adm:1:50:65:2:0;gst:1:50:65:2:0");
	}

	/**
	 * Tokens with fewer than three fields or an unknown key are skipped. Example "abc:1:50:65:4:0"
	 * sets priority 1, weight 50, default timeout 65, timeout 4 and enabled false, since 0 & 1 is
	 * 0.
	 */
	final void configure(final String s) {
		if (s == null || StringUtils.areEqual(s, null)) {
			return;
		}
		final StringTokenizer st = new StringTokenizer(s, ";");
		while (st.hasMoreTokens()) {
			final String token = st.nextToken();
			final String[] items = token.split(":");
			final int length = items.length;
			if (length < 3) {
				log.info("Invalid configuration: {}", token);
				continue;
			}
			final String key = items[0];
			final WaterfallEntry entry = entries.get(key);
			if (entry != null) {
				try {
					entry.priority = Integer.parseInt(items[1]);
					entry.weight = Integer.parseInt(items[2]);
					if (length > 3) {
						entry.setDefaultTimeout(Double.parseDouble(items[3]));
					}
					if (length > 4) {
						entry.timeout = Double.parseDouble(items[4]);
					}
					if (length > 5) {
						final int f = Integer.parseInt(items[5]);
						entry.enabled = (f & 0x0001) == 0x0001;
					}
				}
				catch (final NumberFormatException ex) {
					log.warn("Cannot parse " + token, ex);
					entry.priority = 0;
					entry.weight = 0;
				}
			}
		}
	}

	/**
	 * Must run after configure for new values to affect picking; it also brings back entries
	 * removed after a timeout.
	 */
	final void refresh() {
		candidates.clear();
		for (final WaterfallEntry wfa : entries.values()) {
			if (wfa.isAvailable(fallback)) {
				candidates.add(wfa);
			}
		}
		Collections.sort(candidates, WaterfallEntry.priorityOrder);
	}

	final WaterfallEntry pickEntry(final String currentKey, String forcedKey) {
		// A forced key may pick any entry that passes isAvailable(false), even one dropped from
		// the candidates.
		if (forcedKey != null) {
			for (final WaterfallEntry wfa : entries.values()) {
				if (wfa.isAvailable(false) && StringUtils.areEqual(forcedKey, wfa.ad.key)) {
					return wfa;
				}
			}
		}
		if (!candidates.isEmpty()) {
			final int pri = candidates.get(0).priority;
			int totalWeight = 0;
			// Candidates are sorted, so the top group ends at the first different priority.
			for (final WaterfallEntry wfa : candidates) {
				if (wfa.priority != pri) {
					break;
				}
				totalWeight += wfa.weight;
				if (currentKey != null && StringUtils.areEqual(currentKey, wfa.ad.key) && wfa.ad.isFreshFor(wfa.getTimeoutFor(key))) {
					return wfa;
				}
			}
			if (totalWeight == 0) {
				return null;
			}
			// weighted random pick among the top-priority entries
			int index = random.nextInt(totalWeight);
			for (final WaterfallEntry wfa : candidates) {
				index -= wfa.weight;
				if (index <= 0) {
					return wfa;
				}
			}
			return candidates.get(0);
		}
		return null;
	}

	/**
	 * Only the candidate list changes; the entry stays in the map and returns on the next refresh.
	 */
	final void removeEntry(final WaterfallEntry entry) {
		candidates.remove(entry);
	}
}
