/*
 * Holds strings in a hash set, so duplicates collapse and order is not kept.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class StringSet
{
    public final Set<String> items = new HashSet<String>();

    public final void add(String item)
    {
        items.add(item);
    }
}
