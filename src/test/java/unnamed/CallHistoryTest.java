package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The recents model (CallHistory): threads, unread counts, read marks and deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    private final CallHistory history = CallHistory.INSTANCE;
    private final List<String> events = new ArrayList<String>();
    private final BunchListener<CallHistory> listener = new BunchListener<CallHistory>() {
        @Override
        public void onEvent(String name, ConnectionEvent source) {
            events.add(name);
        }
    };

    @Before
    public void empty() {
        history.applyFilter(false, null);
        history.addListener("unread-changed", listener);
    }

    @After
    public void clear() {
        history.removeListener(listener);
        ContactManager.INSTANCE.clear();
    }

    /** One message as MessagingHandler records it: a thread entry with the message's preview. */
    private static ChatMessage3 message(String from, String text, long time, boolean unread, String groupId) {
        ChatMessage2 m = new ChatMessage2(text, "me@voxaro.example");
        m.type = MessageType.MessageTypeIncoming;
        m.setFrom(from);
        ChatMessage3 entry = groupId == null ? ChatMessage3.create(from, "me", null)
                : ChatMessage3.create(from, "me", null, groupId);
        entry.applyMessage(m);
        entry.setTimestamp(time);
        if (unread) {
            entry.setUnreadCount(1);
        }
        return entry;
    }

    private static SipCall missedCall(String id, String number, long time) {
        SipCall call = new SipCall(id, new PhoneNumber2(number), time, 0, CallDirection.Incoming, "me", null, 1);
        call.setMissed(true);
        call.setUnreadCount(1);
        return call;
    }

    /** The collection is a view: it is read by iterating, as the app reads it. */
    private boolean kept(Conversation c) {
        for (Conversation e : history.conversations) {
            if (e == c) {
                return true;
            }
        }
        return false;
    }

    private List<Conversation> threads() {
        List<Conversation> threads = new ArrayList<Conversation>();
        for (Conversation c : history.conversations) {
            if (c.isHidden()) {
                threads.add(c);
            }
        }
        java.util.Collections.sort(threads, Conversation.newestFirst);
        return threads;
    }

    @Test
    public void syncedMessagesFillOneThreadPerPeerNewestFirstAndCountUnread() {
        long now = System.currentTimeMillis();
        history.add(message("+15551110001", "hi", now - 3000, true, null));
        history.add(message("+15551110002", "yo", now - 2000, true, null));
        history.add(message("+15551110001", "again", now - 1000, false, null));

        List<Conversation> threads = threads();
        assertEquals(2, threads.size());
        ChatMessage3 first = (ChatMessage3) threads.get(0);
        assertEquals("+15551110001", first.getChatId());
        assertEquals("again", first.getPreview());
        assertEquals(2, first.getCount());
        assertEquals(now - 1000, first.getTimestamp());
        assertEquals("yo", ((ChatMessage3) threads.get(1)).getPreview());
        assertEquals(2, history.getUnreadChats());
        assertEquals(0, history.getUnreadCalls());
        assertTrue(events.contains("unread-changed"));

        // The threads are stored and come back on reload.
        history.reload();
        assertEquals(2, threads().size());
        assertEquals(2, history.getUnreadChats());
    }

    @Test
    public void markReadClearsOnlyTheKindAskedForAndDeletingKeepsTheOtherKind() {
        long now = System.currentTimeMillis();
        history.add(message("+15551110001", "hi", now - 2000, true, null));
        SipCall call = missedCall("c1", "+15551110003", now - 1000);
        history.add(call);
        // A call is kept on its own and in its thread.
        assertTrue(kept(call));
        assertEquals(1, history.getUnreadCalls());

        events.clear();
        history.refreshFiltered(2);
        assertEquals(0, history.getUnreadChats());
        assertEquals(1, history.getUnreadCalls());
        assertEquals(1, events.size());

        history.refreshNotifications();
        assertEquals(0, history.getUnreadCalls());

        history.removeItem(call);
        assertFalse(kept(call));
        assertTrue(history.hasCalls());
        history.clearCalls();
        assertFalse(history.hasCalls());
        assertTrue(history.hasChats());
    }

    @Test
    public void aCallLogPushUpdatesAKnownCallInsteadOfAddingIt() {
        long now = System.currentTimeMillis();
        history.addItem(missedCall("c7", "+15551110004", now - 5000), false);
        SipCall update = new SipCall("c7", new PhoneNumber2("+15551110004"), now - 4000, 3000, CallDirection.Incoming, "me", "Ann", 2);
        update.setMissed(true);
        history.addItem(update, false);

        int calls = 0;
        for (Conversation c : history.conversations) {
            if (!c.isHidden()) {
                calls++;
                assertEquals(3000, ((SipCall) c).getDuration());
            }
        }
        assertEquals(1, calls);
        assertEquals(1, threads().size());
        assertEquals(1, threads().get(0).getCount());
        assertEquals(now - 4000, threads().get(0).getTimestamp());
        assertEquals("Ann", threads().get(0).getDisplayName());
    }

    @Test
    public void groupMessagesAndGroupEventsReachTheGroupsThread() {
        ContactManager.INSTANCE.setGroup("g7", new GroupContact("g7", "Trip"));
        long now = System.currentTimeMillis();
        history.add(message("+15551110001", "who drives?", now - 3000, true, "g7"));
        history.add(message("+15551110002", "me", now - 2000, true, "g7"));
        history.add(message("+15551110002", "private", now - 1000, false, null));
        GroupEvent rename = GroupEvent.changeName("me", "Ski trip", "g7");
        rename.setTimestamp(now - 500);
        history.add(rename);

        List<Conversation> threads = threads();
        assertEquals(2, threads.size());
        ChatMessage3 group = null;
        for (Conversation c : threads) {
            if (c.isGroup()) {
                group = (ChatMessage3) c;
            }
        }
        assertNotNull(group);
        assertEquals("g7", group.getGroupId());
        assertEquals(3, group.getCount());
        assertEquals(2, group.getUnreadCount());
        assertEquals("Ski trip", group.getGroupName());
        assertSame(group, threads.get(0));

        // read back from storage, a group's creation keeps members whose names hold a comma or colon
        GroupEvent created = GroupEvent.createGroup("me", Arrays.asList(new NumberInfo("+15551110001", 1, "Stone, Bob"),
                new NumberInfo("+15551110002", 1, "Park: Eve")), "g7", "Trip");
        Map<String, Object> stored = new HashMap<String, Object>();
        created.save(stored);
        assertEquals(Arrays.asList("Stone, Bob", "Park: Eve"), ((GroupEvent) Conversation.fromMap(stored)).getMemberNames());
    }
}
