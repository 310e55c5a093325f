/*
 * Data-free marker whose class selects the default-account checkbox row.
 */
package unnamed;

public final class DefaultAccountItem {
    private DefaultAccountItem() {}

    public DefaultAccountItem(byte unused) {
        this();
    }
}
