package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ComponentName;
import android.content.ServiceConnection;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Finding contacts by number and merging roster entries into address-book contacts (ContactManager).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

    private final ContactManager contacts = ContactManager.INSTANCE;

    /** The contacts module stands for the account the entries come from. */
    private final ModuleHost fromContacts = new ModuleHost() {
        @Override public ConnectionHolder getRoute() { return ContactsModule.INSTANCE; }
        @Override public boolean isLoaded() { return true; }
    };

    @After
    public void clear() {
        contacts.clear();
    }

    @Test
    public void numberLookupFindsIndexedContactsOnlyAndCreatesNone() {
        ContactBunch ann = contacts.getOrCreateRemoteContact("+15551230001", "Ann Lee");
        assertSame(ann, contacts.findByNumber(PhoneNumber2.fromRaw("+15551230001")));
        assertEquals("Ann Lee", contacts.findByNumber(PhoneNumber2.fromRaw("+15551230001")).getDisplayName());
        assertNull(contacts.findByNumber(PhoneNumber2.fromRaw("+15551230002")));
        assertNull(contacts.findByNumber(PhoneNumber2.fromRaw("+15551230002")));
        // getContactFor, unlike findByNumber, makes a contact for an unknown number.
        assertNotNull(contacts.getContactFor(PhoneNumber2.fromRaw("+15551230002")));
        assertNotNull(contacts.findByNumber(PhoneNumber2.fromRaw("+15551230002")));
    }

    /**
     * The handler is registered when the application connects to its service; the service's own
     * start is only posted to the main looper, which this test never runs.
     */
    @Test
    public void fillNewXmppContactHandlerNamesTheRequestAfterTheContactWithItsNumber() throws Exception {
        ContactBunch dan = contacts.getOrCreateRemoteContact("+15551230004", "Dan Roe");
        ElderixApplication app = (ElderixApplication) RuntimeEnvironment.getApplication();
        Field field = ElderixApplication.class.getDeclaredField("xmppConnection");
        field.setAccessible(true);
        ((ServiceConnection) field.get(app)).onServiceConnected(new ComponentName(app, XmppService.class),
                new ServiceBinder(Robolectric.buildService(XmppService.class).get()));

        ContactRequest known = new ContactRequest("+15551230004@sms.example.com");
        ContactRequest unknown = new ContactRequest("+15551230005@sms.example.com");
        for (ContactRequest request : new ContactRequest[] {known, unknown}) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("contact", request);
            assertNull(HandlerRegistry.INSTANCE.create("fill-new-xmpp-contact", map));
        }
        assertEquals("Dan Roe", known.getNickname());
        // The contact has no group, which the request keeps as an empty group.
        assertNull(dan.getGroup());
        assertEquals("", known.getGroup());
        assertNull(unknown.getNickname());
        assertNull(contacts.findByNumber(PhoneNumber2.fromRaw("+15551230005")));
    }

    @Test
    public void rosterEntryMergesIntoTheContactHoldingItsAddress() {
        NumberContact book = new NumberContact("Ann Lee", "lookup-ann");
        book.addNumber(new PhoneNumber2("+15551230001", PhoneLabel.Mobile));
        book.addGroup("ann@example.com");
        ContactBunch bunch = contacts.addContact(book, fromContacts);
        assertNotNull(bunch);

        ContactRequest entry = new ContactRequest("ann@example.com");
        assertNull("merged into the existing contact, so nothing new", contacts.addContact(entry, fromContacts));
        assertSame(entry, bunch.findChild(ContactRequest.class));
        assertSame(book, bunch.findChild(NumberContact.class));
        assertSame(ContactsModule.INSTANCE, entry.presence);
        assertSame(bunch, contacts.findByNumber(PhoneNumber2.fromRaw("+15551230001")));

        // An entry no contact holds stands alone.
        assertNotNull(contacts.addContact(new ContactRequest("bob@example.com"), fromContacts));
    }

    @Test
    public void rosterRequestTakesNameAndGroupFromTheContact() {
        ContactRequest request = new ContactRequest("+15551230003@sms.example.com");
        request.setNickname("Carl Ray");
        request.setGroup("Work");
        assertEquals("Carl Ray", request.getNickname());
        assertEquals("Carl", request.nameFields.getField(NameField.FIELD_FIRSTNAME));
        assertEquals("Work", request.getGroup());
        assertEquals("+15551230003@sms.example.com", request.getName());
        assertEquals("<item jid=\"+15551230003@sms.example.com\" subscription=\"both\" name=\"Carl Ray\"><group>Work</group></item>",
                request.toString());
    }
}
