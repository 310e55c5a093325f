/*
 * Data-free marker whose class selects the account credit balance row.
 */
package unnamed;

public final class CreditsItem {
    private CreditsItem() {}

    public CreditsItem(byte unused) {
        this();
    }
}
