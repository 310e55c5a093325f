/*
 * Orders entries by descending timestamp and breaks ties by descending sequenceId, so the
 * later-built of two same-time entries comes first; it returns 0 only when both values match.
 */
package unnamed;

import java.util.Comparator;

final class NewestFirstByIdComparator
        implements Comparator {

    @Override
    public final int compare(Object obj, Object obj1) {
        int i = 1;
        Conversation first = (Conversation) obj;
        Conversation second = (Conversation) obj1;
        long l = first.timestamp - second.timestamp;
        if (l == 0L) {
            l = first.sequenceId - second.sequenceId;
            if (l == 0L) {
                return 0;
            }
            if (l >= 0L) {
                i = -1;
            }
            return i;
        }
        if (l >= 0L) {
            i = -1;
        }
        return i;
    }

}
