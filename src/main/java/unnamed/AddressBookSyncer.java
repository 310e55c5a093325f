package unnamed;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers "abrequest" stanzas by flattening all registry contacts into entries and posting them in
 * batches.
 */
public class AddressBookSyncer extends AbstractXmppModule implements StanzaListener {

    static final Logger LOG = LoggerFactory.getLogger(AddressBookSyncer.class);
    static final Long noId = -1L;

    protected AddressBookSyncer(final XmppConnection connection) {
        super(connection);
    }

    @Override
    public final void start() {
        super.start();
        analytics.registerHandler("abrequest", this);
    }

    @Override
    public final void handle(final XmlElement request) {

        if (!StringUtils.areEqual(request.name, "abrequest")) {
            return;
        }

        // Each contact yields one entry per request JID and one per number child, all sharing the
        // contact's merged group set.
        final List<ContactEntry> contacts = new LinkedList<ContactEntry>();

        for (final ContactBunch contact : ContactManager.INSTANCE.contacts) {
            final Class<Contact> type = Contact.class;
            final HashSet<String> emails = new HashSet<String>();
            final Set<String> names = new HashSet<String>();
            final Set<ContactRef> refs = new HashSet<ContactRef>();

            contact.forEachChild(type, new ChildVisitor<Contact>() {
                @Override
                public final VisitResult apply(final Contact c) {
                    if (c instanceof ContactRequest) {
                        ContactRequest r = (ContactRequest) c;
                        names.add(r.getJid());
                    } else if (c instanceof NumberContact) {
                        NumberContact nc = (NumberContact) c;
                        if (nc.getGroups() != null) {
                            emails.addAll(nc.getGroups());
                        }
                        if (nc.getNumbers() != null) {
                            ContactRef r = new ContactRef();
                            r.addresses = nc.getNumbers();
                            r.contactId = nc.contactId;
                            refs.add(r);
                        }
                    }

                    return VisitResult.CONTINUE;
                }
            });

            for (final String jid : names) {
                final ContactEntry entry = new ContactEntry();
                entry.jid = jid;
                entry.phones = null;
                entry.emails = emails;
                entry.value = contact.getDisplayName();
                entry.addedId = noId;
                entry.type = ActivityThemer.isFacebookHost(entry.jid) ? ContactType.FB : ContactType.JID;
                contacts.add(entry);
            }

            for (final ContactRef ref : refs) {
                final ContactEntry entry = new ContactEntry();
                entry.jid = null;
                entry.phones = ref.addresses;
                entry.emails = emails;
                entry.value = contact.getDisplayName();
                entry.addedId = ref.contactId;
                entry.type = ContactType.PHONE;
                contacts.add(entry);
            }
        }

        sendBatches(contacts);
    }

    private void sendBatches(final List<ContactEntry> contacts) {
        // Buffer is presized for one batch; 220 entries are sent per batch message.
        StringBuffer xml = new StringBuffer(28160);
        int iContact = 0;
        int batchCount = 0;
        int batchSize = 220;
        int batchNo = 0;

        for (final ContactEntry contact : contacts) {
            contact.appendXml(xml);
            iContact++;
            ++batchCount;

            if (batchCount == batchSize)
            {
                // f is set only when this batch ends exactly at the last contact; otherwise the
                // trailing send marks it.
                sendBatch(xml.toString(), contacts.size(), batchNo++, iContact == contacts.size());
                xml = new StringBuffer(28160);
                batchCount = 0;
            }
        }

        // An empty contact list sends no batch at all.
        if (batchCount > 0)
        {
            sendBatch(xml.toString(), contacts.size(), batchNo++, true);
        }
    }

    private void sendBatch(final String xml, final int tc, final int n, final boolean isFull)
    {
        // t is the total contact count and n the zero-based batch index; full is always '1'.
        postXml("<ab-batch t='" + tc + "' n='" + n + "' full='1' f='" + (isFull ? "1" : "0") + "'>" + xml + "</ab-batch>");
    }

    public final void sendLastUpdate(final long stamp) {
        postXml("<ab-last-update tc=\"" + getModule(ContactsLoader.class).rawContactCount + "\">" + stamp + "</ab-last-update>");
    }

    /**
     * Sending is pushed to a background thread; failures are dropped.
     */
    private void postXml(final String xml) {
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public final void run() {
                try {
                    analytics.sendPacket(xml, (byte) 2);
                } catch (IOException e) {
                    // sending failed; nothing to retry
                }
            }
        });
    }
}
