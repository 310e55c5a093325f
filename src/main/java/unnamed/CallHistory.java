package unnamed;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recents of all accounts. Every call is kept as its own entry and also merged into one hidden
 * entry per thread, which the Calls tab lists; a chat keeps only its hidden thread entry, which
 * the Messages tab lists. Listeners hear "count-changed" when entries come or go and
 * "unread-changed" when an unread count changes. Entries are stored one map file each in the
 * "history" folder. Used on the UI thread.
 */
public final class CallHistory extends ConnectionEvent<CallHistory> {
    private static final Logger LOG = LoggerFactory.getLogger(CallHistory.class);

    /**
     * Source of Conversation.sequenceId; declared before INSTANCE so it exists when the first
     * entry is built.
     */
    public static final AtomicLong nextId = new AtomicLong();
    public static final CallHistory INSTANCE = new CallHistory();

    /**
     * Kind masks for refreshFiltered.
     */
    static final int CALLS = 1;
    static final int CHATS = 2;

    public final FilteredArrayCollection<Conversation> conversations = new FilteredArrayCollection<Conversation>();

    /** Unread voicemails by account key, as the voicemail service last reported them. */
    private final Map<String, Integer> unreadVoicemails = new HashMap<String, Integer>();
    /** The file each stored entry lives in. */
    private final Map<Conversation, File> files = new IdentityHashMap<Conversation, File>();
    private boolean loaded = false;

    private CallHistory() {
    }

    private static File historyDir() {
        return new File(ElderixApplication.getFilesDirPath(), "history");
    }

    /**
     * Loads the stored entries once; later calls do nothing.
     */
    public final void initialize() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Drops the entries in memory and reads them again from storage.
     */
    public final void reload() {
        applyFilter(false, null);
        load();
    }

    public final boolean isHistoryDirMissing() {
        return !historyDir().exists();
    }

    private void load() {
        loaded = true;
        final File[] list = historyDir().listFiles();
        if (list == null) {
            return;
        }
        final List<Conversation> read = new ArrayList<Conversation>(list.length);
        for (File file : list) {
            try {
                final InputStream in = new FileInputStream(file);
                final Map<String, Object> map;
                try {
                    map = ActivityThemer.readMap(in);
                } finally {
                    in.close();
                }
                final Conversation c = Conversation.fromMap(map);
                // Unknown or incomplete entries are dropped along with their files.
                if (c == null || !c.isValid()) {
                    file.delete();
                    continue;
                }
                files.put(c, file);
                read.add(c);
            } catch (Exception e) {
                LOG.error("Cannot read history entry " + file, e);
            }
        }
        conversations.appendAll(read);
        postEvent("count-changed", null);
        postEvent("unread-changed", null);
    }

    /**
     * Writes every changed entry; new entries get a file named by time and sequence id.
     */
    private void save() {
        final File dir = historyDir();
        for (Conversation c : conversations) {
            if (!c.isDirty()) {
                continue;
            }
            File file = files.get(c);
            if (file == null) {
                dir.mkdirs();
                file = new File(dir, Long.toString(System.currentTimeMillis(), 36) + "_" + c.sequenceId + ".map");
                files.put(c, file);
            }
            final Map<String, Object> map = new HashMap<String, Object>();
            c.save(map);
            try {
                final OutputStream out = new FileOutputStream(file);
                try {
                    ActivityThemer.writeMap(map, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                LOG.error("Cannot save history entry " + c, e);
            }
        }
    }

    private Conversation findThread(Conversation c) {
        for (Conversation e : conversations) {
            if (e.isHidden() && e != c && e.isSameThread(c)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Adds an entry: a chat merges into its thread or starts it, a call is kept and also merged
     * into its thread, which a hidden copy of the call starts.
     */
    public final void add(Conversation c) {
        if (c == null || !c.isValid()) {
            return;
        }
        final int unread = getUnreadCalls() + getUnreadChats();
        final Conversation thread = findThread(c);
        if (c.isChat()) {
            if (thread == null) {
                c.hide();
                conversations.add(c);
            } else {
                thread.mergeFrom(c);
            }
        } else {
            conversations.add(c);
            if (thread == null) {
                final Conversation copy = c.copy();
                copy.hide();
                conversations.add(copy);
            } else {
                thread.mergeFrom(c);
            }
        }
        changed(unread);
    }

    /**
     * Records a call placed here when it rings or fails, under its guid; the server's call log
     * entry for the same guid replaces it, since any logged version is newer than -1.
     */
    public final void addSipSession(JingleSession session) {
        final String peer = session.getRemoteUser();
        final String number = MessageUtils.isPhoneAddress(peer) ? MessageUtils.extractNumber(peer) : MessageUtils.toBareJid(peer);
        addItem(new SipCall(session.getCallGuid(), StringUtils.isGuid(number) ? new GuidAddress(number) : new PhoneNumber2(number),
                System.currentTimeMillis(), 0, CallDirection.Outgoing,
                ChatMessage2.formatTktnAddress(session.owner.getConnection().config), session.getRemoteName(), -1), false);
    }

    /**
     * Adds a call from the server's call log. A call already known by its id takes the newer
     * version, and so does the thread entry made from it; the first sync of an account brings
     * its old calls in as read.
     */
    public final void addItem(Conversation record, boolean firstSync) {
        if (record instanceof SipCall) {
            final SipCall call = (SipCall) record;
            for (Conversation e : conversations) {
                if (!e.isHidden() && e instanceof SipCall && StringUtils.areEqual(((SipCall) e).getSipId(), call.getSipId())) {
                    final SipCall known = (SipCall) e;
                    if (known.getVersion() < call.getVersion()) {
                        final int unread = getUnreadCalls() + getUnreadChats();
                        known.copyFrom(call);
                        known.dirty = true;
                        for (Conversation t : conversations) {
                            if (t.isHidden() && t instanceof SipCall) {
                                final long time = t.getTimestamp();
                                ((SipCall) t).mergeFromCopy(known);
                                t.dirty |= time != t.getTimestamp();
                            }
                        }
                        changed(unread);
                    }
                    return;
                }
            }
        }
        if (firstSync) {
            record.setUnreadCount(0);
        }
        add(record);
    }

    public final void removeItem(Conversation c) {
        if (c == null) {
            return;
        }
        final int unread = getUnreadCalls() + getUnreadChats();
        if (conversations.remove(c)) {
            final File file = files.remove(c);
            if (file != null) {
                file.delete();
            }
            changed(unread);
        }
    }

    public final Conversation findById(long sequenceId) {
        for (Conversation c : conversations) {
            if (c.sequenceId == sequenceId) {
                return c;
            }
        }
        return null;
    }

    /**
     * Drops entries from memory, not from storage: with keep false every entry the filter accepts
     * goes, with keep true every entry it rejects goes. A null filter accepts every entry.
     */
    public final void applyFilter(final boolean keep, final Filter<Conversation> filter) {
        final int unread = getUnreadCalls() + getUnreadChats();
        conversations.removeWhere(new Filter<Conversation>() {
            @Override
            public boolean accept(Conversation c) {
                final boolean drop = (filter == null || filter.accept(c)) != keep;
                if (drop) {
                    files.remove(c);
                }
                return drop;
            }
        });
        changed(unread);
    }

    public final void clearCalls() {
        delete(CALLS);
    }

    /** Each listed chat's messages are cleared as clearing one chat does, then the entries go. */
    public final void clearChats() {
        for (Conversation c : conversations) {
            final ContactBunch contact = c.isChat() ? c.getContact() : null;
            if (contact != null) {
                MessageHistoryCache.INSTANCE.acquire(contact, ElderixApplication.getXmppService(), new ResultHandler<MessageHistory>() {
                    @Override
                    public void accept(MessageHistory history) {
                        history.clearAll(false);
                        MessageHistoryCache.INSTANCE.release(contact);
                    }
                });
            }
        }
        delete(CHATS);
    }

    private void delete(final int kind) {
        final int unread = getUnreadCalls() + getUnreadChats();
        conversations.removeWhere(new Filter<Conversation>() {
            @Override
            public boolean accept(Conversation c) {
                if (!isKind(c, kind)) {
                    return false;
                }
                final File file = files.remove(c);
                if (file != null) {
                    file.delete();
                }
                return true;
            }
        });
        changed(unread);
    }

    private static boolean isKind(Conversation c, int kind) {
        return ((kind & CALLS) != 0 && c.isCall()) || ((kind & CHATS) != 0 && c.isChat());
    }

    public final boolean hasCalls() {
        for (Conversation c : conversations) {
            if (c.isCall()) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasChats() {
        for (Conversation c : conversations) {
            if (c.isChat()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unread counts are summed over the thread entries, which carry the merged counts.
     */
    public final int getUnreadChats() {
        return countUnread(CHATS);
    }

    public final int getUnreadCalls() {
        return countUnread(CALLS);
    }

    private int countUnread(int kind) {
        int n = 0;
        for (Conversation c : conversations) {
            if (c.isHidden() && isKind(c, kind)) {
                n += c.getUnreadCount();
            }
        }
        return n;
    }

    public final int getUnreadVoicemails() {
        int n = 0;
        for (Integer count : unreadVoicemails.values()) {
            n += count;
        }
        return n;
    }

    /**
     * Keeps the unread voicemail count the service reported for one account.
     */
    public final void setUnreadCount(int count, String account) {
        final Integer old = unreadVoicemails.put(account, count);
        if (old == null || old != count) {
            postEvent("unread-changed", null);
        }
    }

    public final void notifyVoicemailsChanged() {
        postEvent("unread-changed", null);
    }

    /**
     * The Calls tab was looked at: its calls count as seen here and on the server.
     */
    public final void refreshNotifications() {
        if (markRead(CALLS, null) && AppSettings.instance.isNewTktnAccount()) {
            final XmppService service = ElderixApplication.getXmppService();
            final AccountSession session = service != null ? service.getSipWorld() : null;
            final CallLogManager calls = session != null ? session.host.getService(CallLogManager.class) : null;
            if (calls != null) {
                calls.markAllRead();
            }
        }
    }

    /**
     * Marks every thread of the kind read, 1 for calls and 2 for chats; read chats are reported to
     * the server.
     */
    public final void refreshFiltered(int kind) {
        final Set<String> numbers = new HashSet<String>();
        if (markRead(kind, numbers)) {
            forwardRead(numbers);
        }
    }

    /**
     * Marks the contact's chat threads read; with forward the server is told too.
     */
    public final void markContactRead(final ContactBunch contact, boolean forward) {
        final int unread = getUnreadCalls() + getUnreadChats();
        final Set<String> numbers = new HashSet<String>();
        for (Conversation c : conversations) {
            if (c.isChat() && c.getUnreadCount() > 0 && contact != null && contact.equals(c.getContact())) {
                c.clearUnread();
                addNumber(c, numbers);
            }
        }
        changed(unread);
        if (forward) {
            forwardRead(numbers);
        }
    }

    private boolean markRead(int kind, Set<String> numbers) {
        final int unread = getUnreadCalls() + getUnreadChats();
        for (Conversation c : conversations) {
            if (isKind(c, kind) && c.getUnreadCount() > 0) {
                c.clearUnread();
                if (numbers != null) {
                    addNumber(c, numbers);
                }
            }
        }
        return changed(unread);
    }

    private static void addNumber(Conversation c, Set<String> numbers) {
        if (c instanceof ChatMessage3 && !c.isGroup()) {
            numbers.add(((ChatMessage3) c).getChatId());
        }
    }

    private static void forwardRead(final Set<String> numbers) {
        if (numbers.isEmpty()) {
            return;
        }
        final XmppService service = ElderixApplication.getXmppService();
        final AccountSession session = service != null ? service.getSipWorld() : null;
        final GroupManager store = session != null ? session.host.getService(SmsSyncManager.class) : null;
        if (store == null) {
            return;
        }
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    store.markRead(numbers);
                } catch (IOException e) {
                    LOG.error("Cannot mark messages read", e);
                }
            }
        });
    }

    /**
     * Saves and tells the listeners; true when the unread total moved from the given one.
     */
    private boolean changed(int unreadBefore) {
        save();
        postEvent("count-changed", null);
        final boolean moved = unreadBefore != getUnreadCalls() + getUnreadChats();
        if (moved) {
            postEvent("unread-changed", null);
        }
        return moved;
    }

    /**
     * A group was renamed: every entry of the group takes the new name.
     */
    public final void syncGroupState(ChatMessage3 event) {
        if (event == null || StringUtils.isEmpty(event.getGroupName())) {
            return;
        }
        for (Conversation c : conversations) {
            if (c instanceof ChatMessage3 && c.isGroup() && StringUtils.areEqual(((ChatMessage3) c).getGroupId(), event.getGroupId())) {
                ((ChatMessage3) c).setGroupName(event.getGroupName());
                c.dirty = true;
            }
        }
        save();
    }

    /**
     * A member of the group joined the service: the group's info entries mark the member so.
     */
    public final void updateStatus(ChatMessage3 event, NumberInfo member) {
        if (event == null) {
            return;
        }
        for (Conversation c : conversations) {
            if (c instanceof GroupEvent && StringUtils.areEqual(((GroupEvent) c).getGroupId(), event.getGroupId())) {
                ((GroupEvent) c).updateParticipantStatus(member);
                c.dirty = true;
            }
        }
        save();
    }

    /**
     * A message of the contact was deleted. When it was the one the thread shows, the thread shows
     * the next older message instead, or goes away when there is none.
     */
    public final void updateLatestCall(ContactBunch contact, String removedText, Message2 next) {
        for (Conversation c : conversations) {
            if (!c.isChat() || !c.isHidden() || contact == null || !contact.equals(c.getContact())) {
                continue;
            }
            final ChatMessage3 thread = (ChatMessage3) c;
            if (thread.getPreview() == null || removedText == null || !thread.matchesSearch(removedText)) {
                continue;
            }
            if (next instanceof ChatMessage2) {
                thread.applyMessage((ChatMessage2) next);
                thread.setTimestamp(next instanceof ChatMessage ? ((ChatMessage) next).getServerTimestamp() : next.getTimestamp());
                save();
            } else if (next == null) {
                removeItem(thread);
            }
            return;
        }
    }

    /**
     * Tallies each contact's calls and messages; entries without a contact, group entries and
     * contacts the filter rejects are left out. Keys are contact id strings.
     */
    public final Map<String, ContactUnreadSummary> summarizeByContact(Filter<ContactBunch> filter) {
        final Map<String, ContactUnreadSummary> result = new HashMap<String, ContactUnreadSummary>();
        for (Conversation c : conversations) {
            // Calls are counted one by one, chats by their thread entry.
            if (c.isGroup() || (c.isCall() ? c.isHidden() : !(c instanceof ChatMessage3))) {
                continue;
            }
            final ContactBunch contact = c.getContact();
            if (contact == null || (filter != null && !filter.accept(contact))) {
                continue;
            }
            final String id = contact.getIdString();
            ContactUnreadSummary summary = result.get(id);
            if (summary == null) {
                summary = new ContactUnreadSummary(id);
                result.put(id, summary);
            }
            if (c.isCall()) {
                final CallRecord call = (CallRecord) c;
                if (call.isMissed()) {
                    summary.missedCalls++;
                } else if (call.getDirection() == CallDirection.Incoming) {
                    summary.incomingCalls++;
                } else if (call.getDirection() == CallDirection.Outgoing) {
                    summary.outgoingCalls++;
                }
            } else if (((ChatMessage3) c).getDirection() == CallDirection.Outgoing) {
                summary.sentMessages += c.getCount();
            } else {
                summary.receivedMessages += c.getCount();
            }
        }
        return result;
    }
}
