package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server notices about messages this client sent, as the own service's message store
 * (SmsSyncManager) applies them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    private static ChatMessage sending(String id) {
        ChatMessage m = new ChatMessage("hello", "me@voxaro.example", null);
        m.messageId = id;
        m.setTo("+15551110001");
        m.type = MessageType.MessageTypeOutgoing;
        m.setStatus(MessageStatus.MessageStatusSending);
        return m;
    }

    @Test
    public void aReplacedIdAndASendErrorReachTheMessageTheyName() throws Exception {
        IdleStream stream = new IdleStream("me@voxaro.example/phone");
        stream.config = CallHistoryRecord.forSipTktn("me", "token");
        SmsSyncManager store = new SmsSyncManager(stream);
        store.onStart();
        ChatMessage sent = sending("tmp-1");
        ChatMessage other = sending("tmp-2");
        store.messagesById.put("tmp-1", sent);
        store.messagesById.put("tmp-2", other);

        stream.handlers.get("message-replace-id").handle(
                StanzaParser.parse("<message-replace-id original-id=\"tmp-1\" new-id=\"srv-1\"/>"));
        assertEquals("srv-1", sent.getMessageId());
        assertSame(sent, store.messagesById.get("srv-1"));
        assertNull(store.messagesById.get("tmp-1"));

        store.handleMessage(ChatMessage.parse(
                StanzaParser.parse("<message-send-error id=\"srv-1\" error=\"Not enough credit\"/>"), store));
        assertEquals(MessageStatus.MessageStatusFailed, sent.getStatus());
        assertEquals("Not enough credit", sent.getErrorMessage());
        assertEquals(MessageStatus.MessageStatusSending, other.getStatus());
        assertEquals("tmp-2", other.getMessageId());
    }
}
