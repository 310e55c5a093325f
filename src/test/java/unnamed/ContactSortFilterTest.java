package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sort keys and filters over contacts, their contact points and call history entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSortFilterTest {

    private static ContactBunch bunchOf(Contact... children) {
        ContactBunch bunch = new ContactBunch(children[0]);
        for (int i = 1; i < children.length; i++) {
            bunch.replaceChild(children[i]);
        }
        return bunch;
    }

    private static List<String> values(List<ContactPoint> points) {
        List<String> out = new ArrayList<String>();
        for (ContactPoint point : points) {
            // a phone point's value is a PhoneNumber, whose toString is the display form
            out.add(point.getType() + ":" + (point.getType() == ContactPointType.Phone ? point.getNormalizedValue() : point.getValue()));
        }
        return out;
    }

    @Test
    public void orderedNameJoinsFirstAndLastEitherWayAndSortsNamelessLast() {
        ContactBunch ann = bunchOf(new NumberContact("Ann Lee Ray", "k1"));
        assertEquals("AnnLee Ray", ann.getOrderedName(false));
        assertEquals("Lee RayAnn", ann.getOrderedName(true));
        assertEquals("Ann", ann.getFirstName());
        assertEquals("z", bunchOf(new NumberContact(null, "k2")).getOrderedName(false));
    }

    @Test
    public void pointsAreFilteredByActionAndSortedByTypeThenValue() {
        NumberContact book = new NumberContact("Ann Lee", "k3");
        book.addNumber(new PhoneNumber2("+15551230002", PhoneLabel.Home));
        book.addNumber(new PhoneNumber2("+15551230001", PhoneLabel.Mobile));
        book.addGroup("ann@example.com");
        ContactBunch ann = bunchOf(book, new ContactRequest("ann@gmail.example.com"));

        assertEquals(Arrays.asList("Phone:+15551230001", "Phone:+15551230002"),
                values(ann.getContactPoints(ContactAction.SMS)));
        assertEquals(Arrays.asList("Jid:ann@gmail.example.com", "Email:ann@example.com"),
                values(ann.getContactPoints(ContactAction.Email)));
        assertEquals(Arrays.asList("Jid:ann@gmail.example.com", "Phone:+15551230001", "Phone:+15551230002"),
                values(ann.getContactPoints(ContactAction.Chat)));
        assertEquals(4, ann.getContactPoints(ContactAction.Any).size());
        assertEquals(Arrays.asList("Phone:+15551230001", "Phone:+15551230002"),
                values(ann.getContactPointsOfType(ContactPointType.Phone)));
    }

    @Test
    public void callFilterPassesHiddenCallsOnly() {
        ContactFilter filter = new ContactFilter();
        XmppCall call = new XmppCall("ann@example.com", 0, CallDirection.Incoming, "c1");
        assertFalse(filter.accept(call));
        call.hide();
        assertTrue(filter.accept(call));
        ChatMessage3 chat = ChatMessage3.create("ann@example.com", "m1", "ann@example.com");
        chat.hide();
        assertFalse(filter.accept(chat));
    }
}
