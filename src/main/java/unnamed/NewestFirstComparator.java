/*
 * Orders entries by descending timestamp, newest first; equal timestamps compare as equal.
 */
package unnamed;

import java.util.Comparator;

final class NewestFirstComparator
        implements Comparator {

    @Override
    public final int compare(Object obj, Object obj1) {
        Conversation first = (Conversation) obj;
        Conversation second = (Conversation) obj1;
        long l = first.timestamp - second.timestamp;
        return l == 0L ? 0 : l < 0L ? 1 : -1;
    }

}
