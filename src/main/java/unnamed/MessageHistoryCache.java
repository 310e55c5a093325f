/*
 * Shares one MessageHistory per contact id among callers through reference counting. acquire
 * either creates a history with a count of one or raises the count, then queues the caller's load
 * callback, which may start a disk load. release lowers the count and trims idle entries.
 */
package unnamed;

import com.elderix.intandroid.service.XmppService;

import java.util.Iterator;
import java.util.Map;

public final class MessageHistoryCache {
  // Use singleton class to avoid creating multiple history cache instances.
  public static final MessageHistoryCache INSTANCE = new MessageHistoryCache();

  // Maps contact id to its cached history.
  private final Map<String, CacheEntry> cache = new LruEntryMap();

  private MessageHistoryCache() {

  }

  public final void acquire(ContactBunch contact, XmppService s, ResultHandler<MessageHistory> rh) {
    String id = contact.getIdString();
    CacheEntry entry = this.cache.get(id);
    if (entry == null) {
      entry = new CacheEntry(new MessageHistory(contact, s));
      this.cache.put(id, entry);
    } else {
      // Each acquire must be matched by one release, or the entry never becomes idle and stays
      // cached.
      entry.refCount++;
    }

    entry.history.addLoadCallback(rh);
  }

  public final void release(ContactBunch contact) {
    String id = contact.getIdString();
    CacheEntry entry = this.cache.get(id);
    if (entry != null) {
      entry.refCount--;

      // While the cache holds 8 or more entries, remove entries with zero ref counts.
      boolean removed = false;
      // Each pass removes the first zero-count entry in iteration order and unregisters its
      // handlers. The loop stops when fewer than 8 remain or a pass finds no idle entry. Example:
      // with 9 entries, two of them idle, it removes one (leaving 8), then the other (leaving 7).
      while (this.cache.size() >= 8) {
        Iterator<Map.Entry<String, CacheEntry>> iter = this.cache.entrySet().iterator();
        removed = false;
        while (iter.hasNext()) {
          Map.Entry<String, CacheEntry> tmp = iter.next();
          if (tmp.getValue().refCount != 0) {
            continue;
          }

          iter.remove();
          tmp.getValue().history.unregisterHandlers();
          removed = true;
          break;
        }

        if (!removed) {
          break;
        }
      }
    }
  }
}
