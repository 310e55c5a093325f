/*
 * Keeps the state of one message thread: its current last message, first and last timestamps, a
 * separate newest SMS server time, and sending/failed flags. updateMessage is the entry point for
 * each new message. It may play a notification sound, advances the timestamps and hands the
 * message to attachMessage. attachMessage moves the shared listener onto that message and fires
 * "threadupdated". The listener then mirrors status changes of the current last message into the
 * flags and fires "threadupdated" again. Call detach before dropping a thread so its last message
 * no longer holds the listener.
 */
package unnamed;

import android.util.Log;

import com.elderix.intandroid.ElderixApplication;

import java.io.IOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageThread extends ConnectionEvent<MessageThread> implements Identifiable {
    private static final Logger log = LoggerFactory.getLogger(MessageThread.class);
    private final long id;
    private boolean flagged = false;
    boolean sending = false;
    boolean failed = false;
    private String subject;
    /**
     * Zero means no message has been applied yet; updateMessage uses that to initialize both times
     * from the first message.
     */
    private long firstTime;
    private long lastTime; //this is based on message creation time.
    private long latestTime; //based on serverTime of SMS messages
    private boolean read;
    private Message2 lastMessage;

    /**
     * One listener instance is shared: attachMessage moves its "stschng" subscription to each new
     * last message, so only the current last message drives the flags. Every event, whatever its
     * name, fires "threadupdated" first; an IOException from that is logged, not thrown.
     */
    final BunchListener<Message2> listener = new BunchListener<Message2>() {
        @Override
        public final void onEvent(String eventName, ConnectionEvent initiator) {
            Message2 om = (Message2) initiator;
            try {
                fireEvent("threadupdated", null);
            } catch (IOException e) {
                Log.e("msgthread", e.toString());
            }
            if (StringUtils.areEqual(eventName, "attchng")) {
                // The attachment change is handled once: the listener drops its "attchng"
                // subscription on the message that reported it.
                om.removeListener("attchng", listener);
            } else if (StringUtils.areEqual(eventName, "stschng")) {
                // Sending and Failed statuses set their flag; any other status clears both.
                if (om.getStatus() == MessageStatus.MessageStatusSending) {
                    sending = true;
                    failed = false;
                } else if (om.getStatus() == MessageStatus.MessageStatusFailed) {
                    sending = false;
                    failed = true;
                } else {
                    sending = false;
                    failed = false;
                }
            }
        }
    };

    public MessageThread(long id) {
        this.id = id;
        this.subject = null;
    }

    public final void detach() {
        if (lastMessage != null) { //make sure we unsubscribe
            lastMessage.removeListener("stschng", listener);
        }
    }

    public final boolean isEmpty() {
        return lastMessage == null;
    }

    // a thread whose last message is only a chat state is not shown as a real thread
    public final boolean isPlaceholder() {
        return isEmpty() || (lastMessage instanceof ChatStateMessage);
    }

    public final void updateMessage(Message2 m) {
        if (m.getAttachment() == null) {
            m.isUnattachedMediaUrl();
        }

        //play sound
        if (m instanceof ChatMessage2 && m.isReadyToShow() && !AppSettings.instance.isNewTktnAccount()) {
            ChatMessage2 cm = (ChatMessage2) m;
            AccountSession session = ElderixApplication.getXmppService()
                    .findWorld(cm.account);
            if (session != null && session.login.isNotificationSoundEnabled()) {
                CallContext.playNotification(m);
            }
        }

        long mt = m.getTimestamp();
        // chat, group chat and info messages are ordered by their server timestamp
        boolean smsGroup = false;
        // Stays 0 for SMS and any other type; only chat, group chat and info messages supply a
        // server timestamp here.
        long fakeTs = 0;
        if (m instanceof SmsMessage) {
            // SMS messages use their own timestamp below
        } else if (m instanceof ChatMessage || m instanceof GroupChatMessage || m instanceof InfoMessage) {
            fakeTs = ((ChatMessage) m).getServerTimestamp();
            smsGroup = true;
        }
        // Runs only for the first message, while firstTime is still 0. Both times start at that
        // message's time, read takes isIncoming and flagged takes isInfo. The message is attached
        // here and again at the end of the method.
        if (firstTime == 0 || m == null) {
            if (!smsGroup) {
                firstTime = m.getTimestamp();
                lastTime = m.getTimestamp();
            } else {
                lastTime = fakeTs;
                firstTime = fakeTs;
            }
            read = m.isIncoming();
            flagged = m.isInfo();
            attachMessage(m);
        }
        // The subject comes from the first message's remote id and is never replaced afterwards.
        if (subject == null) {
            subject = m.getRemoteId();
        }
        // Server-timestamped messages advance lastTime by their server timestamp; other types by
        // their message timestamp.
        if (smsGroup && fakeTs > lastTime) {
            // Example: with lastTime 1000, a chat message with server timestamp 900 leaves
            // lastTime at 1000, yet the final attachMessage still makes that message the last one.
            lastTime = fakeTs;
        } else if (!smsGroup && m.getTimestamp() > lastTime) {
            lastTime = m.getTimestamp();
        }
        attachMessage(m);
    }

    public final BunchListener<Message2> getListener() {
        return listener;
    }

    /**
     * Unlike the listener, only the Sending and Failed statuses change the flags here; any other
     * status keeps the previous flags. It then puts the shared listener on lm, records lm as
     * lastMessage and fires "threadupdated".
     */
    private void attachMessage(Message2 lm) {
        MessageType type = lm.type;
        MessageType errorType = MessageType.MessageTypeError;

        if (lm.getStatus() == MessageStatus.MessageStatusSending) {
            sending = true;
            failed = false;
        } else if (lm.getStatus() == MessageStatus.MessageStatusFailed) {
            sending = false;
            failed = true;
        }
        if (lm instanceof SmsMessage) {
            long smt = ((SmsMessage) lm).serverTime;
            // latestTime keeps the largest SMS server time seen; for example, values 500 then 300
            // leave 500.
            if (latestTime == 0 || latestTime < smt) {
                latestTime = smt;
            }
        }
        if (lastMessage != null) {
            lastMessage.removeListener("stschng", listener);
        }
        lm.addListener("stschng", listener); // for receiving updates
        // The previous last message loses its "stschng" subscription; detach removes it from
        // the current one.
        lastMessage = lm;
        // media message whose attachment is still pending: listen for its change
        if (lm.isUnattachedMediaUrl()) {
            lm.addListener("attchng", listener);
        }

        try {
            fireEvent("threadupdated", null);
        } catch (IOException e) {
            Log.e("msgthread", e.toString());
        }
    }

    @Override
    public final long getId() {
        return id;
    }

    public final boolean isSending() {
        return sending;
    }

    public final boolean isFailed() {
        return failed;
    }

    public final boolean isRead() {
        return read;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final Message2 getLastMessage() {
        return lastMessage;
    }

    public final long getLastTime() {
        return lastTime;
    }

    public final long getLatestTime() {
        // Falls back to lastTime until an SMS has set latestTime; for example, latestTime 0 and
        // lastTime 1200 return 1200.
        return latestTime != 0 ? latestTime : lastTime;
    }
}
