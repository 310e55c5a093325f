/*
 * Call-log entry for a SIP call, holding the address, duration, direction, missed flag, display
 * name and a version. It groups with other entries that have the same address and missed state,
 * and it merges display names from other entries. It persists to a map under short keys and
 * rebuilds the address type on load. copy produces an entry whose id carries a "copy:" prefix.
 * mergeFromCopy can move the newer timestamp and name from such a copy into a hidden entry.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SipCall extends Conversation implements CallRecord {

  private String uuid;
  private PhoneNumber address;
  private long duration;
  private CallDirection direction;
  private boolean missed;
  private transient ContactBunch thread;
  private String displayName;
  private long version;

  /**
   * Leaves every field at its default, including a null direction and address.
   */
  SipCall() {
  }

  public SipCall(String sipId, PhoneNumber address, long timeStampSipCallEnded, long duration, CallDirection direction, String key, String name, long version) {
    super(ConversationType.SipCall, key);
    this.uuid = sipId;
    this.address = address;
    this.duration = duration;
    this.direction = direction;
    this.timestamp = timeStampSipCallEnded;
    // The day of year is derived from the end timestamp, so the two are set together here and also
    // in copyFrom.
    this.dayOfYear = computeDayOfYear(this.timestamp);
    this.displayName = name;
    this.version = version;
  }

  @Override
  public final long getDuration() {
    return duration;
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
  public final void setMissed(boolean missed) {
    // Only a real change marks the entry dirty, so setting the same value again does not flag it
    // for saving.
    if (this.missed != missed) {
      dirty = true;
      this.missed = missed;
    }
  }

  public final PhoneNumber getAddress() {
    return this.address;
  }

  public final String getSipId() {
    return uuid;
  }

  @Override
  public final boolean isSameThread(final Conversation to) {
    if (super.isSameThread(to)) {
      // The cast depends on super.isSameThread returning true only for a SipCall.
      final SipCall sipCall = (SipCall) to;
      // Calls group together only with the same address and the same missed state, so a missed
      // call starts a new group.
      return (missed == sipCall.missed &&
              address != null && sipCall.address != null &&
              address.equals(sipCall.address));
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
    // A cached contact is returned first. Only a non-visible contact is cached, and a visible one
    // is looked up on each call.
    if (thread != null) {
      return thread;
    }

    if (address == null) {
      return null;
    }

    final ContactBunch contactBunch = ContactManager.INSTANCE.getContactFor(address);
    if (!contactBunch.visible) {
      thread = contactBunch;
    }
    return contactBunch;
  }

  @Override
  public final ContactPoint getMessage() {
    final ContactBunch thread = getContact();
    return thread == null ? null : thread.findContactPointByAddress(address);
  }

  @Override
  public final String getDisplayName() {
    // Falls back to the formatted address, then to an empty string when there is no address.
    return displayName != null ? displayName : address == null ? "" : address.formatNumber(true);
  }

  public final String getDisplayName2() {
    return displayName;
  }

  @Override
  public final void mergeFrom(final Conversation to) {
    super.mergeFrom(to);
    if (to instanceof SipCall) {
      final SipCall that = (SipCall) to;
      final String otherName = that.displayName;
      // An empty name from the other entry never overwrites. A non-empty one fills an empty name,
      // or replaces an existing name only when this call is outgoing and the other is incoming.
      if (!StringUtils.isEmpty(otherName)) {
        if (StringUtils.isEmpty(displayName)) {
          this.displayName = otherName;
        } else if ((this.direction == CallDirection.Outgoing) && (that.direction == CallDirection.Incoming)) {
          this.displayName = otherName;
        }
      }
    }
  }

  @Override
  protected final void writeTo(Map<String, Object> dst, boolean storage) {
    super.writeTo(dst, storage);

    // The address is stored as its raw number plus its label ordinal. The full number is added
    // only for a Custom label.
    dst.put("sca", missed);
    if (address != null) {
      dst.put("scb", address.getRawNumber());
      if (address.getLabel() == PhoneLabel.Custom) {
        dst.put("scb2", address.getFullNumber());
      }
      dst.put("scb3", address.getLabel().ordinal());
    }
    dst.put("scc", duration);
    dst.put("scd", direction.ordinal());
    dst.put("sce", uuid);
    if (displayName != null) {
      dst.put("scrn", displayName);
    }
    dst.put("scvrs", version);
  }

  @Override
  public final SettingsMap load(Map<String, Object> src) {
    SettingsMap sm = super.load(src);
    if (sm == null) {
      sm = new SettingsMap(src);
    }

    missed = sm.getBoolean("sca", missed);
    String rawNumber = sm.getString("scb", null);
    if (rawNumber != null) {
      // A missing label index falls back to Custom.
      int labelIx = sm.getInt("scb3", -1);
      PhoneLabel label = PhoneLabel.Custom;
      if (labelIx >= 0) {
        label = PhoneLabel.values()[labelIx];
      }

      String fullNumber = sm.getString("scb2", null);
      // When a full number is present, a raw value that is not a phone number becomes a
      // GuidAddress, and a phone number becomes a two-part PhoneNumber2. Without a full number,
      // the raw value alone or the raw value with its label builds a PhoneNumber2.
      if (fullNumber != null) {
        if (!StringUtils.isPhoneNumber(rawNumber)) {
          address = new GuidAddress(rawNumber);
        } else {
          address = new PhoneNumber2(rawNumber, fullNumber);
        }
      } else if (!StringUtils.isPhoneNumber(rawNumber)) {
        address = new PhoneNumber2(rawNumber);
      } else {
        address = new PhoneNumber2(rawNumber, label);
      }
    }

    duration = sm.getLong("scc", duration);
    final int directionIx = sm.getInt("scd", -1);
    if (directionIx >= 0) {
      // When no direction was stored, the current field is kept, which is null for an entry made
      // with the no-argument constructor.
      direction = CallDirection.values()[directionIx];
    }

    // An entry stored without an id gets a new random UUID each time it is loaded.
    uuid = sm.getString("sce", UUID.randomUUID().toString());
    this.displayName = sm.getString("scrn", null);
    // A missing version loads as -1.
    this.version = sm.getLong("scvrs", -1);
    return sm;
  }

  public final long getVersion() {
    return version;
  }

  /**
   * Copies only timing, name and version. Address, direction, missed state and id stay as they
   * are.
   */
  public final void copyFrom(final SipCall callRecord) {
    this.duration = callRecord.duration;
    this.timestamp = callRecord.timestamp;
    this.dayOfYear = callRecord.dayOfYear;
    this.displayName = callRecord.displayName;
    this.version = callRecord.version;
  }

  public final void mergeFromCopy(final SipCall copy) {
    String copyPrefix = "copy:" + copy.uuid;
    // The timestamp, day and name are taken only when this entry is hidden, the id check against
    // the "copy:" form of the copy's id passes, and the copy is not older.
    if (StringUtils.startsWith(copyPrefix, uuid) && this.hidden && this.timestamp <= copy.timestamp) {
      this.timestamp = copy.timestamp;
      this.dayOfYear = copy.dayOfYear;
      this.displayName = copy.displayName;
    }
  }

  @Override
  public final Conversation copy() {
    SipCall sipCall = (SipCall) super.copy();
    // The copy's id gets "copy:" in front, so "abc" becomes "copy:abc", which sets it apart from
    // the entry it came from.
    sipCall.uuid = "copy:" + sipCall.uuid;
    return sipCall;
  }

  @Override
  public final List<ContactPoint> getMessages() {
    List<ContactPoint> result = new ArrayList<>();
    // The list always has exactly one element, and that element is null when no contact point is
    // found.
    result.add(getMessage());
    return result;
  }
}
