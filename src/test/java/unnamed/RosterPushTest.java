package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Roster pushes and presences applied by the account's roster module (ContactNameUpdater).
 */
@RunWith(RobolectricTestRunner.class)
public class RosterPushTest {

    private final ContactNameUpdater roster = new ContactNameUpdater(new IdleStream("me@example.com/phone"), ContactsModule.INSTANCE);

    private void push(String items) throws Exception {
        roster.handleRosterResult(StanzaParser.parse(
                "<iq type=\"set\"><query xmlns=\"jabber:iq:roster\">" + items + "</query></iq>"));
    }

    @Test
    public void pushAddsUpdatesAndRemovesItems() throws Exception {
        push("<item jid=\"Ann@Example.com\" name=\"Ann Lee\" subscription=\"both\"><group>Friends</group></item>");
        ContactRequest ann = (ContactRequest) roster.getItem("ann@example.com");
        assertEquals("Ann Lee", ann.getNickname());
        assertEquals("Friends", ann.getGroup());
        assertEquals(SubscriptionType.Both, ann.getSubscription());
        assertTrue(roster.isLoaded());

        // An update keeps the same item; a missing group clears it to "".
        push("<item jid=\"ann@example.com\" name=\"Ann Smith\" subscription=\"to\"/>");
        assertSame(ann, roster.getItem("ann@example.com"));
        assertEquals("Ann Smith", ann.getNickname());
        assertEquals("", ann.getGroup());
        assertEquals(SubscriptionType.To, ann.getSubscription());

        push("<item jid=\"ann@example.com\" subscription=\"remove\"/>");
        assertNull(roster.getItem("ann@example.com"));
    }

    @Test
    public void itemWithoutNameIsNamedByItsLocalPartAndUnknownRemoveIsIgnored() throws Exception {
        push("<item jid=\"bob@example.com\" subscription=\"both\"/>"
                + "<item jid=\"carl@example.com\" subscription=\"remove\"/>");
        assertEquals("bob", ((ContactRequest) roster.getItem("bob@example.com")).getNickname());
        assertNull(roster.getItem("carl@example.com"));
    }

    @Test
    public void presencesMergeIntoTheItemsStatus() throws Exception {
        push("<item jid=\"ann@example.com\" name=\"Ann\" subscription=\"both\"/>");
        ContactRequest ann = (ContactRequest) roster.getItem("ann@example.com");

        roster.handlePresence(StanzaParser.parse("<presence from=\"ann@example.com/tablet\"><show>away</show></presence>"));
        roster.handlePresence(StanzaParser.parse("<presence from=\"ann@example.com/phone\">"
                + "<status>Driving</status><c ext=\"phone-v1 voice-v1\"/></presence>"));
        assertEquals(PresenceMode.Available, ann.getStatus2());
        assertEquals("Driving", ann.getStatusMessage());
        assertTrue(ann.isEverSeenPhone());
        assertEquals("ann@example.com/phone", ann.getBestResource().jid);

        roster.handlePresence(StanzaParser.parse("<presence from=\"ann@example.com/phone\" type=\"unavailable\"/>"));
        assertEquals(PresenceMode.Away, ann.getStatus2());
        roster.handlePresence(StanzaParser.parse("<presence from=\"ann@example.com/tablet\" type=\"unavailable\"/>"));
        assertEquals(PresenceMode.Offline, ann.getStatus2());
    }
}
