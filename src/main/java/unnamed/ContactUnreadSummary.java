package unnamed;

/**
 * Recent history with one contact, keyed by the contact's id string: counts of messages and calls
 * each way.
 */
public final class ContactUnreadSummary {
    public final String contactId;
    public int sentMessages;
    public int receivedMessages;
    public int incomingCalls;
    public int outgoingCalls;
    public int missedCalls;

    public ContactUnreadSummary(String contactId) {
        this.contactId = contactId;
    }
}
