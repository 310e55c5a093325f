/*
 * Call-log entry for an XMPP call with a peer address, holding the duration, direction and missed
 * state. It groups with other entries that have the same peer and missed state. It resolves its
 * contact through ContactManager with a transient cache, and it persists its fields under short
 * keys, with the direction stored as an ordinal.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class XmppCall extends Conversation implements CallRecord {

  private CallDirection direction;
  private String peer;
  private long time;
  private transient ContactBunch thread = null;
  private boolean missed = false;

  public XmppCall(final String address, final long duration, final CallDirection direction, final String id) {
    super(ConversationType.XmppCall, id);
    this.peer = address;
    this.time = duration;
    this.direction = direction;

    // A positive duration moves the timestamp back from the time of construction, so 30000 ms
    // gives a time 30 seconds earlier. Zero or a negative value leaves the inherited timestamp
    // unchanged.
    if (duration > 0) {
      setTimestamp(System.currentTimeMillis() - duration);
    }
  }

  public final String getPeer() {
    return peer;
  }

  @Override
  public final long getDuration() {
    return time;
  }

  @Override
  public final CallDirection getDirection() {
    return direction;
  }

  @Override
  public final boolean isSameThread(final Conversation to) {
    if (super.isSameThread(to)) {
      // The cast depends on super.isSameThread returning true only for an XmppCall.
      final XmppCall callRecord = (XmppCall) to;
      // Same peer and same missed state group together; peer must not be null.
      return (missed == callRecord.missed &&
              peer.equals(callRecord.peer));
    }
    return false;
  }

  @Override
  public final String getTypeLabel() {
    return "call";
  }

  @Override
  public final String getPluralLabel() {
    return "calls";
  }

  @Override
  public final ContactBunch getContact() {
    if (thread != null) {
      return thread;
    }

    final ContactBunch contactBunch = ContactManager.INSTANCE.getContact(peer);
    // Only a non-visible contact is cached, and a visible one is looked up again on each call.
    if (contactBunch != null && !contactBunch.visible) {
      thread = contactBunch;
    }
    return contactBunch;
  }

  @Override
  public final ContactPoint getMessage() {
    final ContactBunch thread = getContact();
    return thread == null ? null : thread.getFirstContactPoint(peer, key);
  }

  @Override
  public final String getDisplayName() {
    // When the accountMovedSip setting is on, the name contact supplies the name if one is
    // returned. Otherwise the raw peer address is shown.
    if (AppSettings.instance.accountMovedSip) {
      ContactBunch nameContact = ContactManager.INSTANCE.getOrCreateNameContact(peer);
      if (nameContact != null) {
        return nameContact.getDisplayName();
      }
    }
    return peer;
  }

  @Override
  public final boolean isMissed() {
    return missed;
  }

  @Override
  public final void setMissed(final boolean missed) {
    // Only a real change marks the entry dirty.
    if (this.missed != missed) {
      dirty = true;
      this.missed = missed;
    }
  }

  @Override
  protected final void writeTo(final Map<String, Object> dst, final boolean storage) {
    super.writeTo(dst, storage);
    dst.put("xaa", this.peer);
    dst.put("xab", this.missed);
    dst.put("xac", this.time);
    dst.put("xad", this.direction.ordinal());
  }

  @Override
  public final SettingsMap load(final Map<String, Object> src) {
    SettingsMap sm = super.load(src);
    if (sm == null) {
      sm = new SettingsMap(src);
    }

    this.peer = sm.getString("xaa", this.peer);
    this.missed = sm.getBoolean("xab", this.missed);
    this.time = sm.getLong("xac", this.time);
    // When no direction was stored, the current value is kept.
    final int directionIx = sm.getInt("xad", -1);
    if (directionIx >= 0) {
      this.direction = CallDirection.values()[directionIx];
    }
    return sm;
  }

  @Override
  public final List<ContactPoint> getMessages() {
    List<ContactPoint> result = new ArrayList<>();
    // The list always has exactly one element, and that element is null when no contact or contact
    // point is found.
    result.add(getMessage());
    return result;

  }
}
