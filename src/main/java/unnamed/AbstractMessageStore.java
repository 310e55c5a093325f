/*
 * Builds outgoing chat, group, SMS and invite messages and picks the message class from the shape
 * of the recipient address. Each message goes through handleMessage before it is put on the
 * connection. The send methods feed dispatchMessage, which rewrites the address and may first add
 * an unknown invite recipient to the roster through deliver. It then hands the message to
 * prepareAndSend and sendPrepared. onStart must run before incoming "message" stanzas reach
 * handleIncoming, which converts them and passes them to the same handleMessage hook; subclasses
 * fill in the hooks, which are empty here.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends chat, group, SMS and invite messages, and passes incoming "message" stanzas to
 * handleMessage.
 */
public class AbstractMessageStore
        extends AbstractXmppModule {
    static final Logger LOG = LoggerFactory.getLogger(AbstractMessageStore.class);

    public AbstractMessageStore(XmppConnection context) {
        super(context);
    }

    public void onStart() {
        super.onStart();
        // Registered after super.onStart() has run the base start hooks.
        context.registerHandler("message", new StanzaListener() {
            public final void handle(XmlElement stanza) {
                AbstractMessageStore.this.handleIncoming(stanza);
            }
        });
    }

    /**
     * Sends with the invite flag set and with no attachment, message id or thread.
     */
    public final void sendMessage(String to, String message) throws IOException {
        dispatchMessage(to, message, null, true, null, null);
    }

    /**
     * Like sendMessage, but the third argument becomes the thread id, not the message id.
     */
    public final void sendMessageWithId(String to, String message, String threadId) throws IOException {
        dispatchMessage(to, message, null, true, null, threadId);
    }

    /**
     * Clears the invite flag and attaches the given attachment.
     */
    public final void sendMessageWithCallback(String to, String message, Attachment attachment) throws IOException {
        dispatchMessage(to, message, attachment, false, null, null);
    }

    /**
     * Picks the address by service: the own-service address on a SIP service, otherwise an SMS
     * address, or a voice address when config.legacy is set. The message goes out without the
     * invite flag.
     */
    public final void sendOutgoing(PhoneNumber phoneNumber, String message, Attachment progressListener, String messageId) throws IOException {
        String str;
        if (ActivityThemer.isSipService(getServices())) {
            str = ActivityThemer.toOwnServiceAddress(phoneNumber.getRawNumber());
        } else {
            if (!getServices().config.legacy) {
                str = ActivityThemer.smsAddress(phoneNumber);
            } else {
                str = ActivityThemer.toVoiceAddress(phoneNumber.getRawNumber());
            }
        }
        dispatchMessage(str, message, progressListener, false, messageId, null);
    }

    public final void dispatchMessage(String to, String message, final Attachment attachment, final boolean invite, final String messageId, final String threadId) throws IOException {
        ChatMessage2 messageObj;
        // A bare number (an invite's) is a number of the own service there, as sendOutgoing names it.
        if (ActivityThemer.isSipService(getServices()) && MessageUtils.isPhoneAddress(to) && to.indexOf('@') < 0) {
            to = ActivityThemer.toOwnServiceAddress(to);
        }
        // The group case drops the first six characters of the address, and every later step,
        // including the recipient set in prepareAndSend, sees the shortened form.
        if (ActivityThemer.isGroupName(to)) {
            to = to.substring(6);
            messageObj = new GroupChatMessage(to, message, this, messageId);
        } else if (ActivityThemer.isOwnServiceHost(to)) {
            messageObj = new ChatMessage(message, this, messageId);
        } else if (ActivityThemer.isVoiceGoogleHost(to)) {
            messageObj = new SmsMessage(message, this);
        } else if (ActivityThemer.isSmsTalkHost(to)) {
            // Only this branch consults the roster; a recipient not yet known is added through
            // deliver before anything is sent.
            final ChatMessage2 inviteMessage = new XmppInvite(message, this);
            messageObj = inviteMessage;
            final String final_to = to;
            ContactRequest contact = (ContactRequest) ((ContactNameUpdater) getComponent(ContactNameUpdater.class)).getItem(final_to);
            if (contact == null) {
                // deliver runs the callback, which sets the flag and sends the message itself; the
                // early return keeps the shared tail below from sending it a second time.
                deliver(to, new Runnable() {
                    public final void run() {
                        try {
                            inviteMessage.invite = invite;
                            prepareAndSend(inviteMessage, final_to, attachment, threadId);
                        } catch (IOException e) {
                            AbstractMessageStore.LOG.error("Failed to send message to " + final_to, e);
                        }
                    }
                });
                return;
            }
        } else {
            messageObj = new ChatMessage2(message, this);
        }
        messageObj.invite = invite;
        prepareAndSend(messageObj, to, attachment, threadId);
    }

    /**
     * Creates a ContactRequest for the address and lets handlers registered under
     * "fill-new-xmpp-contact" fill it through the "contact" map entry. It then subscribes the
     * request and only after that runs the callback on the calling thread. If subscribeItem
     * throws, the callback never runs and the IOException reaches the caller.
     */
    protected void deliver(String from, Runnable callback) throws IOException
    {
        ContactNameUpdater presence = (ContactNameUpdater) getComponent(ContactNameUpdater.class);
        ContactRequest contactRequest = new ContactRequest(from);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("contact", contactRequest);
        HandlerRegistry.INSTANCE.create("fill-new-xmpp-contact", map);

        presence.subscribeItem(contactRequest);
        callback.run();
    }

    /**
     * The meta argument becomes the thread id; the Sending status set here may be turned into
     * Delivered by sendPrepared.
     */
    private void prepareAndSend(ChatMessage2 message, String to, Attachment attachment, String meta) throws IOException {
        message.setTo(to);
        message.setStatus(MessageStatus.MessageStatusSending);
        message.type = MessageType.MessageTypeOutgoing;
        message.setAttachment(attachment);
        message.setThreadId(meta);
        sendPrepared(message);
    }

    /**
     * Messages to elderix or voice hosts or to groups go with flag 2 and keep Sending status.
     * All others are marked Delivered at once and go with flag 1. onMessageSent fires only for
     * direct sends that are not invites.
     */
    public void sendPrepared(ChatMessage2 message) throws IOException {

        boolean directSend = false;
        if (ActivityThemer.isOwnServiceOrVoiceHost(message.getRemoteId()) || ActivityThemer.isGroupName(message.getRemoteId())) {
            directSend = true;
        }
        if (!directSend) {
            message.setStatus(MessageStatus.MessageStatusDelivered);
        }
        // The XML is built after the status decision, so a message that is not sent directly is
        // serialized already marked Delivered.
        final String packet = message.toXml(context);
        // Filed before sending, so that the server's copy of the message comes after it.
        handleMessage(message);
        context.sendPacket(packet,
                directSend ? (byte) 2 : (byte) 1);
        if (!message.invite && directSend) {
            onMessageSent(message);
        }
    }

    /**
     * Sends one escaped thread element per number with flag 2; an empty set still sends an empty
     * sms-clear-unread element.
     */
    public void clearUnread(Set<String> numbers) throws IOException {
        StringBuilder buf = new StringBuilder(256);
        buf.append("<sms-clear-unread>");
        for (String number : numbers) {
            buf.append("<thread>" + XmlEscaper.escapeHtml(number) + "</thread>");
        }
        buf.append("</sms-clear-unread>");
        context.sendPacket(buf.toString(), (byte) 2);
    }

    protected final void handleIncoming(XmlElement stanza) {
        // A stanza that cannot be converted gives null and reaches no hook.
        Message2 msg = ActivityThemer.resolveRecord(stanza, this);
        if (msg == null) {
            String msgStr = "Failed to parse message: " + stanza;
        } else {
            handleMessage(msg);
        }
    }

    protected void handleMessage(Message2 msg) {
    }

    protected void onMessageSent(Message2 msg) {
    }

    /**
     * Tells the server the threads of these numbers were read; the base store has no such command.
     */
    public void markRead(Set<String> numbers) throws IOException {
    }

    public void onAttached() {
    }

    /**
     * Called when a call is established or filed; the base store keeps nothing to bring up to date.
     */
    public void refresh() {
    }
}
