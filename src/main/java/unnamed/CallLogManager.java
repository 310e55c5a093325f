/*
 * Keeps the call history in step with the server. start registers two stanza handlers. The
 * "call-logs" handler turns each call-log child into a SipCall and hands the calls in batches to
 * CallHistory on the UI thread. The "call-log-notification" handler answers with a calls-sync
 * request carrying the stored cutoff, which AppSettings keeps per formatted account address and
 * which also decides whether a sync is the first one. The remaining methods send mark-read and
 * delete requests from a background thread and only log any IOException.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallLogManager extends AbstractXmppModule {
    static final Logger LOG = LoggerFactory.getLogger(CallLogManager.class);

    public CallLogManager(XmppConnection connection) {
        super(connection);
    }

    @Override
    public final void start()
    {
        super.start();

        connection.registerHandler("call-logs", new StanzaListener() {
            @Override
            public final void handle(final XmlElement request) {

                final String formattedAddress = ChatMessage2.formatTktnAddress(getConnection().config);
                // This is read before the new cutoff is stored, so a stored time of 0 marks the
                // first sync, and every batch from this stanza gets the same flag.
                final boolean firstSync =AppSettings.instance.getCallHistoryTime(formattedAddress) == 0;

                if (request != null) {
                    String cutoff_s = request.attributes.get("timestamp");
                    // A missing timestamp gives -1, and only a positive cutoff is saved.
                    final long cutoff = cutoff_s != null ? Long.valueOf(cutoff_s) : -1;
                    if (cutoff > 0) {
                        UiThreads.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                AppSettings.instance.setCallHistoryTimeFor(cutoff, formattedAddress, getConnection().config);
                            }
                        });
                    }
                    List<XmlElement> calls = request.getChildren("call-log");
                    final List<Conversation> records = new LinkedList<>();
                    if (calls != null && calls.size() > 0) {
                        for (XmlElement element : calls) {
                            Map<String, String> attribs = element.attributes;
                            String id = attribs.get("id");
                            // A missing or non-numeric timestamp makes Long.valueOf throw, which
                            // ends processing of this stanza.
                            long timestamp = Long.valueOf(attribs.get("timestamp"));
                            // Only the exact value "in" means incoming; any other value, or none,
                            // counts as outgoing.
                            CallDirection direction = StringUtils.areEqual("in", attribs.get("direction")) ? CallDirection.Incoming : CallDirection.Outgoing;

                            String addr = null;
                            // The remote party is "from" for incoming calls and "to" for outgoing
                            // ones, and an entry lacking it is logged and skipped.
                            if (direction == CallDirection.Incoming)
                                addr = attribs.get("from");
                            else addr = attribs.get("to");
                            if (addr == null) {
                                LOG.error("bad call log event {}",element.toString());
                                continue;
                            }
                            // Guid-shaped addresses become GuidAddress, and anything else becomes
                            // PhoneNumber2.
                            PhoneNumber number = StringUtils.isGuid(addr) ? new GuidAddress(addr) : new PhoneNumber2(addr);

                            String duration_s = attribs.get("duration");
                            // Duration arrives in seconds and is kept in milliseconds, e.g. "42"
                            // becomes 42000; without it the duration is 0.
                            long duration = duration_s != null ? Long.valueOf(duration_s)*1000 : 0;
                            // missed and unread are true only for the exact string "true", and
                            // unread maps to an unread count of 1 or 0.
                            boolean missed = StringUtils.areEqual(attribs.get("missed"), "true");
                            boolean unread = StringUtils.areEqual(attribs.get("unread"), "true");
                            String remoteName = attribs.get("remote-name");
                            // A missing version is stored as -1.
                            long version = Long.valueOf(attribs.get("version") != null ? attribs.get("version") : "-1");
                            SipCall call = new SipCall(id, number, timestamp, duration, direction, formattedAddress, remoteName, version);
                            call.setMissed(missed);
                            call.setUnreadCount(unread ? 1 : 0);

                            records.add(call);
                            // hand over records in batches
                            if (records.size() > 10) {
                                // A copy is passed because records is cleared straight away, while
                                // the UI thread reads the list later.
                                sendCallLogs(new ArrayList<Conversation>(records), firstSync);
                                records.clear();
                            }
                        }
                        // This flushes the remainder; sendCallLogs drops an empty list.
                        sendCallLogs(new ArrayList<Conversation>(records), firstSync);
                        records.clear();
                        // Avatars refresh only when the stanza had at least one call-log child.
                        getModule(AvatarLoader2.class).refreshIfEnabled();
                    }
                }
            }
        });

        connection.registerHandler("call-log-notification", new StanzaListener() {
            @Override
            public final void handle(final XmlElement request) {
                UiThreads.instance.runOrExecute(new Runnable() {
                    public void run() {
                        // Requests a sync with the stored cutoff, which is 0 before the first
                        // sync; an IOException is only logged.
                        long ts = AppSettings.instance.getCallHistoryTime(ChatMessage2.formatTktnAddress(connection.getConfig()));
                        try {
                            connection.sendPacket("<calls-sync cutoff='" + ts + "'/>", (byte) 2);
                        } catch (IOException e) {
                            LOG.error("", e);
                        }
                    }
                });
            }
        });
    }

    public final void markAllRead(){
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.sendPacket("<mark-calls-read all=\"true\"/>", (byte) 2);
                } catch (IOException e) {
                    LOG.error("",e);
                }
            }
        });
    }
    /**
     * Does nothing for a null or empty list; otherwise it adds each record to CallHistory on the
     * UI thread, passing the first-sync flag.
     */
    private static void sendCallLogs(final List<Conversation> records, final boolean firstSync) {
        if (records != null && records.size() != 0) {
            UiThreads.postToUi(new Runnable() {
                public void run() {
                    for (Conversation record : records) {
                        CallHistory.INSTANCE.addItem(record, firstSync);
                    }
                }
            });
        }
    }

    public final void deleteCall(final String guid) {
        UiThreads.instance.executeInBackground(new Runnable() {
            public void run() {
                try {
                    StringBuilder b = new StringBuilder(256);
                    // The guid is XML-escaped before it goes into the element.
                    b.append("<call-delete>").append("<guid>" + XmlEscaper.escape(guid) + "</guid>").append("</call-delete>");

                    connection.sendPacket(b.toString(), (byte) 2);
                } catch (IOException e) {
                    LOG.error("Cannot delete call-log", e);
                }
            }
        });
    }

    public final void deleteAllCalls() {
        UiThreads.instance.executeInBackground(new Runnable() {
            public void run() {
                try {
                    StringBuilder b = new StringBuilder(256);
                    b.append("<call-delete-all>").append("</call-delete-all>");

                    connection.sendPacket(b.toString(), (byte) 2);
                } catch (IOException e) {
                    LOG.error("Cannot delete call-logs", e);
                }
            }
        });
    }
}
