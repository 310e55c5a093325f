/*
 * Orders ContactRequest objects by getName(), using StringUtils.compareNullSafe so null names can
 * be compared.
 */
package unnamed;

import java.util.Comparator;

final class NameComparator implements Comparator
{
    @Override
    public int compare(Object o, Object o1)
    {
        ContactRequest g1 = (ContactRequest) o;
        ContactRequest g2 = (ContactRequest) o1;
        return StringUtils.compareNullSafe(g1.getName(), g2.getName());
    }
}
