package unnamed;

import java.util.Comparator;

/**
 * Sorts by last message time, newest first.
 */
final class MessageRecencyComparator implements Comparator {
  @Override
  public final int compare(Object obj1, Object obj2) {
    // Descending order (so check m2 against m1 not the other way around).
    final MessageThread m1 = (MessageThread) obj1;
    final MessageThread m2 = (MessageThread) obj2;
    long diff = m2.getLastTime() - m1.getLastTime();
    return diff < 0 ? -1 : diff > 0 ? 1 : 0;
  }
}
