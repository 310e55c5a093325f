/*
 * Base type for a history entry, a call or a chat, holding a timestamp and its day of year, a
 * grouping count, an unread count, a hidden flag and a dirty flag that mutators set and load or
 * save clear. Entries are written into a string-keyed map by writeTo, and fromMap picks the
 * subclass from the type ordinal under "g" and then calls load, which subclasses extend with their
 * own keys. isSameThread decides whether two entries group together, and mergeFrom folds one into
 * the other, summing counts and unread counts and keeping the later timestamp. Changes to
 * timestamp, count and unread count fire events through fireEvent.
 */
package unnamed;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Conversation extends BaseEntity<Conversation> implements Serializable, Cloneable, Identifiable {

    private static final Logger logger;
    public static final Comparator<Conversation> newestFirst = new NewestFirstComparator();
    public static final Comparator<Conversation> newestFirstById = new NewestFirstByIdComparator();
    /**
     * Shared by all instances; computeDayOfYear locks on it because setTimeInMillis changes the
     * calendar's fields for every caller.
     */
    private static final Calendar calendar;
    /**
     * Drawn from the shared CallHistory.nextId counter in construction order, so later-built
     * entries get larger ids; getId returns it and NewestFirstByIdComparator uses it to break
     * timestamp ties.
     */
    public final long sequenceId;
    private ConversationType type;
    String key;
    protected long timestamp;
    /**
     * Kept in step with timestamp by setTimestamp; the year is not stored, so the same date in two
     * different years matches in isSameThread.
     */
    protected int dayOfYear;
    /**
     * Number of entries folded into this one by mergeFrom; starts at 1 and decides between the
     * singular and plural label.
     */
    private int count;
    boolean hidden;
    private int unreadCount;
    /**
     * Cleared by load and by save; copy leaves it as it was.
     */
    boolean dirty;
    protected ChatScope chatType;

    /**
     * Stamps the entry with the current time. The string argument becomes key, the grouping key
     * compared in isSameThread; each entry starts dirty, one-to-one, visible and with a count of
     * 1.
     */
    protected Conversation(ConversationType conversationtype, String type) {
        sequenceId = CallHistory.nextId.incrementAndGet();
        this.type = conversationtype;
        this.key = type;
        timestamp = System.currentTimeMillis();
        dayOfYear = computeDayOfYear(timestamp);
        count = 1;
        hidden = false;
        unreadCount = 0;
        dirty = true;
        chatType = ChatScope.OnetoOne;
    }

    public Conversation() {
        this(ConversationType.Unknown, null);
    }

    public abstract String getTypeLabel();

    public abstract String getPluralLabel();

    public abstract ContactBunch getContact();

    public abstract ContactPoint getMessage();

    public abstract List<ContactPoint> getMessages();

    public abstract String getDisplayName();

    /**
     * Round-trips through a map with the save flag off, so this entry's dirty flag is untouched.
     * The copy gets a new sequenceId, and the result is null when fromMap has no subclass for the
     * type, such as Unknown.
     */
    public Conversation copy() {
        HashMap<String, Object> hashmap = new HashMap<>();
        writeTo(hashmap, false);
        return fromMap(hashmap);
    }

    public static int computeDayOfYear(long l) {
        int i;
        synchronized (calendar) {
            calendar.setTimeInMillis(l);
            // Field 6 is Calendar.DAY_OF_YEAR, giving 1 to 366 in the default time zone.
            i = calendar.get(6);
        }
        return i;
    }

    public static int currentDayOfYear() {
        return computeDayOfYear(System.currentTimeMillis());
    }

    /**
     * Does nothing when the value is unchanged; otherwise it recomputes dayOfYear and fires
     * "date-changed", logging an IOException from the listener rather than throwing it.
     */
    public final void setTimestamp(long time) {
        if (time != timestamp) {
            dirty = true;
            timestamp = time;
            dayOfYear = computeDayOfYear(timestamp);
            try {
                fireEvent("date-changed", null);
            } catch (IOException ioexception) {
                logger.error("Failed to notify of date change:", ioexception);
            }
        }
    }

    public final boolean isCall() {
        return type == ConversationType.GVCall || type == ConversationType.XmppCall || type == ConversationType.SipCall;
    }

    public final boolean isChat() {
        return type == ConversationType.SMSChat || type == ConversationType.XmppChat || type == ConversationType.GroupChatInfo;
    }

    public boolean isSpecial() {
        return false;
    }

    public final boolean isGroup() {
        return chatType == ChatScope.Group;
    }

    public final boolean isGroupInfo() {
        return type == ConversationType.GroupChatInfo;
    }

    /**
     * Entries group when their types match, or when both are chats and one is GroupChatInfo;
     * non-chat entries must also share dayOfYear; keys must be equal, two nulls counting as equal.
     * Example: two GVCall entries with the same key on days 45 and 45 group, on days 45 and 46
     * they do not.
     */
    public boolean isSameThread(Conversation conversation) {
        return (type == conversation.type || isChat() && conversation.isChat() && (type == ConversationType.GroupChatInfo || conversation.type == ConversationType.GroupChatInfo)) && (isChat() || dayOfYear == conversation.dayOfYear) && (key == null ? conversation.key == null : key.equals(conversation.key));
    }

    /**
     * Example: counts 2 and 3 give 5 and fire "cnt"; a count of 0 from the other entry changes
     * nothing.
     */
    public void mergeFrom(Conversation conversation) {
        int i = count + conversation.count;
        if (count != i) {
            dirty = true;
            count = i;
            try {
                fireEvent("cnt", null);
            } catch (IOException ioexception) {
                logger.error("Count notification failed", ioexception);
            }
        }
        // The later timestamp wins, except that a group-info entry takes it only while hidden.
        if (timestamp < conversation.timestamp) {
            if (isGroupInfo()) {
                if (hidden) {
                    setTimestamp(conversation.timestamp);
                }
            } else {
                setTimestamp(conversation.timestamp);
            }
        }
        // Unread counts add up and fire "unreadcnt"; a non-positive count from the other entry is
        // ignored.
        if (conversation.unreadCount > 0) {
            applyUnreadCount(unreadCount + conversation.unreadCount);
        }
    }

    /**
     * Unlike applyUnreadCount, this fires no event; it only marks the entry dirty.
     */
    public final void setUnreadCount(int i) {
        if (unreadCount != i) {
            dirty = true;
            unreadCount = i;
        }
    }

    public final void clearUnread() {
        applyUnreadCount(0);
    }

    /**
     * Used by mergeFrom and clearUnread; fires "unreadcnt" only when the value changes.
     */
    private void applyUnreadCount(int i) {
        if (unreadCount != i) {
            dirty = true;
            Logger logger1 = logger;
            Object aobj[] = new Object[3];
            aobj[0] = this;
            aobj[1] = Integer.valueOf(i);
            aobj[2] = Integer.valueOf(unreadCount);
            unreadCount = i;
            try {
                fireEvent("unreadcnt", null);
            } catch (IOException ioexception) {
                logger.error("UnreadCount notification failed", ioexception);
            }
        }
    }

    /**
     * Identity comparison: two entries with identical fields are still different objects to any
     * collection.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    public final String getLabel() {
        return formatLabel(false);
    }

    /**
     * Example: count 3 with the plural "calls" gives "3 calls"; count 1 gives "1 call" when flag
     * is true and "call" when it is false.
     */
    public final String formatLabel(boolean flag) {
        return count != 1 ? (new StringBuilder()).append(count).append(" ").append(getPluralLabel()).toString() : (new StringBuilder()).append(flag ? "1 " : "").append(getTypeLabel()).toString();
    }

    public final ConversationType getType() {
        return type;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final void hide() {
        if (!hidden) {
            dirty = true;
            hidden = true;
        }
    }

    public final int getUnreadCount() {
        return unreadCount;
    }

    public final int getCount() {
        return count;
    }

    public final String getKey() {
        return key;
    }

    /**
     * Turns milliseconds into minutes:seconds, dropping any remainder below one second. Examples:
     * 125000 gives "2:05", 999 gives "0:00", and 3700000 gives "61:40" because minutes are not
     * split into hours.
     */
    public static String formatDuration(long l) {
        l /= 1000L;
        if (l == 0L) {
            return "0:00";
        }
        long l1 = l / 60L;
        l -= l1 * 60L;
        return l < 10L ? (new StringBuilder()).append(l1).append(":0").append(l).toString() : (new StringBuilder()).append(l1).append(":").append(l).toString();
    }

    @Override
    public final long getId() {
        return sequenceId;
    }

    /**
     * Each key falls back to the current field value, except "b", which falls back to 0. The "g"
     * and "lt" ordinals index the current enum order, so reordering either enum misreads saved
     * maps. Clears dirty because the loaded state counts as saved.
     */
    public SettingsMap load(Map<String, Object> map) {
        SettingsMap propertymap = new SettingsMap(map);
        timestamp = propertymap.getLong("b", 0L);
        hidden = propertymap.getBoolean("c", hidden);
        count = propertymap.getInt("c2", count);
        unreadCount = propertymap.getInt("d", unreadCount);
        dayOfYear = propertymap.getInt("e", dayOfYear);
        key = propertymap.getString("f", key);
        int i = propertymap.getInt("g", type.ordinal());
        type = ConversationType.values()[i];
        i = propertymap.getInt("lt", chatType.ordinal());
        chatType = ChatScope.values()[i];
        dirty = false;
        return propertymap;
    }

    public final void save(Map<String, Object> map) {
        writeTo(map, true);
    }

    /**
     * Subclasses extend this with their own keys; flag true, as in save, clears dirty, while flag
     * false, as in copy, leaves it.
     */
    protected void writeTo(Map<String, Object> map, boolean flag) {
        map.put("b", timestamp);
        map.put("c", hidden);
        map.put("c2", count);
        map.put("d", unreadCount);
        map.put("e", dayOfYear);
        map.put("f", key);
        map.put("g", type.ordinal());
        map.put("lt", chatType.ordinal());
        if (flag) {
            dirty = false;
        }
    }

    /**
     * Returns null when "g" is absent, out of range or Unknown; a value that is not an Integer
     * makes the cast throw. Each case builds a placeholder instance, and load then overwrites its
     * fields.
     */
    public static Conversation fromMap(Map<String, Object> map) {
        Conversation conversation = null;
        Object obj = map.get("g");
        if (obj != null) {
            int i = ((Integer) obj).intValue();
            if (i < 0 || i >= ConversationType.values().length) {
                return null;
            }
            ConversationType conversationtype = ConversationType.values()[i];
            switch (conversationtype) {
                case XmppChat:
                    conversation = new ChatMessage3("", "");
                    break;

                case XmppCall:
                    conversation = new XmppCall("", 0L, CallDirection.None, "");
                    break;

                case SMSChat:
                    conversation = new SmsMessage2("", "", null);
                    break;

                case SipCall:
                    conversation = new SipCall();
                    break;

                case GVCall:
                    conversation = new GoogleVoiceCall(null, 0L, CallDirection.None, "");
                    break;

                case GroupChatInfo:
                    conversation = new GroupEvent("", null, "", "", GroupEventType2.none);
                    break;

                default:
                    return null;
            }
            conversation.load(map);
        }
        return conversation;
    }

    public boolean isValid() {
        return true;
    }

    public final boolean isDirty() {
        return dirty;
    }

    static {
        logger = LoggerFactory.getLogger(Conversation.class);
        // an oldest-first comparator is built here but not kept
        new OldestFirstComparator();
        calendar = Calendar.getInstance();
    }
}
