/*
 * Sorts messages by ascending timestamp, returning the sign of the long difference rather than
 * casting it to int.
 */
package unnamed;

import java.util.Comparator;

final class MessageTimeComparator implements Comparator {
  @Override
  public final int compare(Object obj1, Object obj2) {
    final Message2 m1 = (Message2) obj1;
    final Message2 m2 = (Message2) obj2;
    long diff = m1.getTimestamp() - m2.getTimestamp();
    return diff < 0 ? -1 : diff > 0 ? 1 : 0;
  }
}
