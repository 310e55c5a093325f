/*
 * Data-free marker whose class selects the "Call setup" label row.
 */
package unnamed;

public final class CallSetupItem {
    private CallSetupItem() {}

    public CallSetupItem(byte unused) {
        this();
    }
}
