/*
 * Selects a forwarding row; the adapter draws forwardType values -1, 0 and 1.
 */
package unnamed;

public final class ForwardingItem {
    public final int forwardType;

    public ForwardingItem(int forwardType) {
        this.forwardType = forwardType;
    }
}
