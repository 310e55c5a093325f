/*
 * Pairs a cached message history with its holder count, starting at one.
 */
package unnamed;

final class CacheEntry {
  public int refCount = 1;
  public final MessageHistory history;

  CacheEntry(MessageHistory h) {
    this.history = h;
  }
}
