/*
 * LRU map of cached histories that evicts the eldest entry only when the base cache allows it and
 * its refCount is zero or below. It unregisters that history's dispatcher handlers on eviction.
 */
package unnamed;

import java.util.Map;

final class LruEntryMap extends LruCache<String, CacheEntry> {
  LruEntryMap() {
    super(8);
  }

  @Override
  protected final boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
    // Only remove entries with no references to them.
    final boolean remove = super.removeEldestEntry(eldest) && eldest.getValue().refCount <= 0;
    if (remove) {
      eldest.getValue().history.unregisterHandlers();
    }
    return remove;
  }
}
