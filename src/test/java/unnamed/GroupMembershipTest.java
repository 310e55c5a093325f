package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Member list changes of a group conversation (GroupContact).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMembershipTest {

    private static NumberInfo member(String number, int kind, String name) {
        return new NumberInfo(number, kind, name, NumberType.external, "", "");
    }

    private final GroupContact group = new GroupContact("g1", "Trip");
    private final NumberInfo me = member("+15551230001", 0, "you");
    private final NumberInfo bob = member("+15551230002", -1, "Bob");
    private final List<String> events = new ArrayList<String>();

    @After
    public void clear() {
        ContactManager.INSTANCE.clear();
    }

    @Test
    public void replacingSetsMembersOwnerAndResolvedContacts() {
        group.replaceMembers(Arrays.asList(me, bob));
        assertEquals(Arrays.asList(me, bob), group.getMembers());
        assertSame(me, group.getOwner());
        assertEquals(2, group.collectContactPoints().size());
        assertSame(ContactManager.INSTANCE.findByNumber(new PhoneNumber2("+15551230002")), bob.resolve());
        assertTrue(group.containsContact(bob.resolve()));
        assertEquals("Trip", group.getDisplayName());
    }

    @Test
    public void addingSkipsKnownNumbersAndAnnouncesTheChange() {
        group.addListener("group-changed", new BunchListener<ContactBunch>() {
            @Override
            public void onEvent(String name, ConnectionEvent source) {
                events.add(name);
            }
        });
        group.replaceMembers(Arrays.asList(me));
        NumberInfo carl = member("+15551230003", -1, "Carl");
        group.addMembers(Arrays.asList(member("+15551230001", -1, "again"), carl));
        assertEquals(Arrays.asList(me, carl), group.getMembers());
        assertEquals(Arrays.asList("group-changed"), events);
        assertTrue(group.containsMember(member("+15551230003", -1, "x")));
        assertFalse(group.containsMember(member("+15551230009", -1, "x")));
    }

    @Test
    public void removingDropsMembersAndTheOwnerWhenTheOwnerLeaves() {
        group.replaceMembers(Arrays.asList(me, bob));
        assertFalse(group.removeMembers(Arrays.asList(member("+15551230009", -1, "x"))));
        assertTrue(group.removeMembers(Arrays.asList(member("+15551230001", -1, "x"))));
        assertEquals(Arrays.asList(bob), group.getMembers());
        assertNull(group.getOwner());
        assertEquals(1, group.collectContactPoints().size());
    }

    @Test
    public void mergingUpdatesMatchesAndDropsInvalidMembers() {
        group.replaceMembers(Arrays.asList(me, bob));
        NumberInfo bobNow = new NumberInfo("+15551230002", -1, "Bob", NumberType.tktn, "bob-guid", "");
        NumberInfo meGone = new NumberInfo("+15551230001", 0, "you", NumberType.invalid, "", "");
        group.mergeMembers(Arrays.asList(bobNow, meGone));
        assertEquals(Arrays.asList(bob), group.getMembers());
        assertEquals(NumberType.tktn, bob.numberType);
        assertEquals("bob-guid", bob.guid);
    }

    @Test
    public void promotingMakesTheMatchingMemberTheLocalOwner() {
        group.replaceMembers(Arrays.asList(bob, member("+15551230003", -1, "Carl")));
        assertNull(group.getOwner());
        group.promoteOwner(new NumberInfo("+15551230002", "admin"));
        assertSame(bob, group.getOwner());
        assertTrue(bob.isLocal);
    }
}
