/*
 * Call history entry of type GVCall, holding a phone number account, a duration, a direction, a
 * missed flag, a numeric call state and a forwarded flag. It adds keys prefixed "gv" to the base
 * map persistence and rebuilds the account from them in load. Grouping adds checks on the missed
 * flag, the account and the call state to the base isSameThread. The contact for the account is
 * looked up through ContactManager and is cached in some cases.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleVoiceCall extends Conversation
        implements CallRecord {

    private boolean missed;
    private PhoneNumber2 account;
    private long startTime;
    private CallDirection direction;
    private int callState;
    private boolean forwarded;
    /**
     * Transient, so it starts empty after deserialization; getContact fills it only for contacts
     * whose visible flag is false.
     */
    private transient ContactBunch contactCache;

    /**
     * The long argument is kept as the duration; when positive, the timestamp is moved back by it
     * so that it marks when the call began. Example: 60000 puts the timestamp one minute before
     * construction.
     */
    public GoogleVoiceCall(PhoneNumber2 formattedphone, long l, CallDirection calldirection, String s) {
        super(ConversationType.GVCall, s);
        callState = 0;
        forwarded = false;
        account = formattedphone;
        startTime = l;
        direction = calldirection;
        if (l > 0L) {
            super.setTimestamp(System.currentTimeMillis() - l);
        }
    }

    @Override
    public final boolean isValid() {
        return super.isValid() && account != null;
    }

    public final PhoneNumber2 getAccount() {
        return account;
    }

    @Override
    public final String getTypeLabel() {
        // Forwarded calls in state 10 or 2 get an empty label, so getPluralLabel gives just "s"
        // and a count of 3 formats as "3 s".
        return forwarded && (callState == 10 || callState == 2) ? "" : "call";
    }

    @Override
    public final String getPluralLabel() {
        return (new StringBuilder()).append(getTypeLabel()).append("s").toString();
    }

    /**
     * Returns the cache when it is set; otherwise it queries ContactManager on each call. A null
     * account gives null.
     */
    @Override
    public final ContactBunch getContact() {
        ContactBunch contact;
        if (contactCache != null) {
            return contactCache;
        }
        if (account == null) {
            contact = null;
        } else {
            contact = ContactManager.INSTANCE.getContactFor(account);
            if (!contact.visible) {
                contactCache = contact;
            }
        }
        return contact;
    }

    @Override
    public final ContactPoint getMessage() {
        ContactBunch contact = getContact();
        // Picks the contact point that matches the account number; null when there is no contact.
        return contact == null ? null : contact.findContactPointByAddress(account);
    }

    public final boolean isForwarded() {
        return forwarded;
    }

    @Override
    public final long getDuration() {
        return startTime;
    }

    /**
     * A callState of 10 or 2 groups only with the same state. Any two other states group together
     * if the missed flag and the account match. A null account on either side never matches.
     */
    @Override
    public final boolean isSameThread(Conversation conversation) {
        boolean flag;
        if (super.isSameThread(conversation)) {
            // The base check passes only for another entry of type GVCall, and the cast assumes
            // such an entry is of this class.
            conversation = (GoogleVoiceCall) conversation;
            if (missed == ((GoogleVoiceCall) (conversation)).missed && account != null && ((GoogleVoiceCall) (conversation)).account != null && account.equals(((GoogleVoiceCall) (conversation)).account)) {
                if (callState == ((GoogleVoiceCall) (conversation)).callState) {
                    flag = true;
                } else if ((callState != 10 || ((GoogleVoiceCall) (conversation)).callState == 10) && (callState != 2 || ((GoogleVoiceCall) (conversation)).callState == 2) && (((GoogleVoiceCall) (conversation)).callState != 10 || callState == 10) && (((GoogleVoiceCall) (conversation)).callState != 2 || callState == 2)) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else {
                flag = false;
            }
        } else {
            return false;
        }
        return flag;
    }

    @Override
    public final String getDisplayName() {
        return account == null ? "" : account.formatNumber(true);
    }

    @Override
    public final CallDirection getDirection() {
        return direction;
    }

    @Override
    public final boolean isMissed() {
        return missed;
    }

    @Override
    public final void setMissed(boolean flag) {
        if (missed != flag) {
            dirty = true;
            missed = flag;
        }
    }

    /**
     * The account is saved as its raw number and its label ordinal, with the full number added
     * only for a Custom label; with no account, none of these keys is written.
     */
    @Override
    protected final void writeTo(Map<String, Object> map, boolean flag) {
        super.writeTo(map, flag);
        map.put("gva", Boolean.valueOf(missed));
        if (account != null) {
            map.put("gvb", account.getRawNumber());
            if (account.getLabel() == PhoneLabel.Custom) {
                map.put("gvb2", account.getFullNumber());
            }
            map.put("gvb3", Integer.valueOf(account.getLabel().ordinal()));
        }
        map.put("gvc", Long.valueOf(startTime));
        map.put("gvd", Integer.valueOf(direction.ordinal()));
        map.put("gve", Integer.valueOf(callState));
        map.put("gvf", Boolean.valueOf(forwarded));
    }

    /**
     * When "gvb2" is present, the account is rebuilt from the raw and full numbers; otherwise it
     * uses the raw number and the label from "gvb3", defaulting to Custom. A missing "gvb" or
     * "gvd" leaves the account or the direction as it was.
     */
    @Override
    public final SettingsMap load(Map<String, Object> map) {
        SettingsMap parent = super.load(map);
        if (parent == null) {
            parent = new SettingsMap(map);
        }
        missed = parent.getBoolean("gva", missed);
        String s = parent.getString("gvb", null);
        if (s != null) {
            int i = parent.getInt("gvb3", -1);
            PhoneLabel avatartype;
            String s1;
            if (i >= 0) {
                avatartype = PhoneLabel.values()[i];
            } else {
                avatartype = PhoneLabel.Custom;
            }
            s1 = parent.getString("gvb2", null);
            if (s1 != null) {
                account = new PhoneNumber2(s, s1);
            } else {
                account = new PhoneNumber2(s, avatartype);
            }
        }
        startTime = parent.getLong("gvc", startTime);
        int i = parent.getInt("gvd", -1);
        if (i >= 0) {
            direction = CallDirection.values()[i];
        }
        callState = parent.getInt("gve", callState);
        forwarded = parent.getBoolean("gvf", forwarded);
        return parent;
    }

    @Override
    public final List<ContactPoint> getMessages() {
        // Always holds one element, which is null when no contact is found.
        List<ContactPoint> arraylist = new ArrayList<ContactPoint>();
        arraylist.add(getMessage());
        return arraylist;
    }
}
