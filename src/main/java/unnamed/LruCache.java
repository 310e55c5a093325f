package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * LRU LinkedHashMap implementation.
 * </p>
 *
 * @param <K> The type of the keys for the map
 * @param <V> The type of the values for the map
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {
	/**
	 * maximum number of entries before the eldest one is removed
	 * <p/>
	 */
	private int maxEntries;

	/**
	 * Creates LRU cache
	 *
	 * @param maxEntries
	 * 		the maximum number of entries that will be kept in this cache
	 */
	public LruCache(final int maxEntries) {
		// Initial capacity at 1.5 times the limit keeps the map from resizing before eviction
		// starts; access order true makes reads count as use.
		super((int) (maxEntries * 1.5), 0.75f, true);
		this.maxEntries = maxEntries;
	}

	/**
	 * Removes the eldest entry if the cache size exceeds the maximum specified.
	 *
	 * @param eldest
	 * 		the eldest entry in the map
	 * @return true if the eldest entry should be removed, false otherwise
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Evicts only after an insert pushes size past the limit, so at most maxEntries remain.
		return size() > maxEntries;
	}
}
