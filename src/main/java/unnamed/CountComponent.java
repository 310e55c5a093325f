package unnamed;

/**
 * Per-account counter module; its count labels the account in account choosers.
 */
public class CountComponent extends AbstractXmppModule {
    private int count;

    public CountComponent(XmppConnection connection) {
        super(connection);
    }

    public final int getCount() {
        return count;
    }
}
