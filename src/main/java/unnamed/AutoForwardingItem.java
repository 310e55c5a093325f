/*
 * Data-free marker whose class makes the adapter draw the auto-forwarding row.
 */
package unnamed;

public final class AutoForwardingItem {
    private AutoForwardingItem() {}

    public AutoForwardingItem(byte unused) {
        this();
    }
}
