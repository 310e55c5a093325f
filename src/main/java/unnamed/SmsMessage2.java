/*
 * Chat entry for an SMS thread, built on ChatMessage3, that adds the remote number, a remote
 * display name and a list of group member names. It records the number from each applied message
 * and takes the group name and members from group info entries on merge. It persists the number
 * and remote name under extra keys. Its display name prefers group member numbers, then the remote
 * name, then a number derived from the chat id.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmsMessage2 extends ChatMessage3 {

  private String number;
  private String remoteName;
  /**
   * Replaced as a whole when a group info entry is merged, and joined by getNameList.
   */
  protected List<String> names = new ArrayList<String>();

  public SmsMessage2(String threadId, final String id, String remoteName) {
    super(ConversationType.SMSChat, threadId, id);
    this.remoteName = remoteName;
  }

  public SmsMessage2(String threadId, final String id, String remoteName, String groupId) {
    super(ConversationType.SMSChat, threadId, id, groupId);
    this.remoteName = remoteName;
  }

  /**
   * Lets the caller choose the conversation type while still building a group entry.
   */
  public SmsMessage2(ConversationType type, String threadId, final String id, String remoteName, String groupId) {
    super(type, threadId, id, groupId);
    this.remoteName = remoteName;
  }

  @Override
  public final void applyMessage(final ChatMessage2 message) {
    super.applyMessage(message);

    // The number comes from an SmsMessage's threadId2, or else from the sender when one is known.
    // It is set even when the superclass ignored the message type.
    if (message instanceof SmsMessage) {
      this.number = ((SmsMessage) message).threadId2;
    } else if (message.getFrom() != null) {
      this.number = message.getFrom();
    }
  }

  @Override
  public final boolean isSpecial() {
    return true;
  }

  @Override
  protected void writeTo(Map<String, Object> dst, boolean storage) {
    super.writeTo(dst, storage);
    if (number != null) {
      dst.put("s_id", number);
    }
    if (remoteName != null) {
      dst.put("s_rmn", remoteName);
    }
  }

  @Override
  public SettingsMap load(Map<String, Object> src) {
    SettingsMap sm = super.load(src);
    if (sm == null) {
      sm = new SettingsMap(src);
    }
    this.number = sm.getString("s_id", number);
    // Unlike the number, a missing remote name loads as null instead of keeping the current value.
    this.remoteName = sm.getString("s_rmn", null);
    return sm;
  }

  public final String getNumber() {
    return number;
  }

  public final String getRemoteName() {
    return remoteName;
  }

  public final String getNameList() {
    StringBuffer buffer = new StringBuffer();
    for (String name : names) {
      buffer.append(name).append(", ");
    }
    String displayNames = buffer.toString();
    // Removes the trailing ", ", so names "A" and "B" give "A, B" and an empty list gives an empty
    // string.
    if (displayNames.length() > 2) {
      displayNames = displayNames.substring(0, displayNames.length() - 2);
    }
    return displayNames;
  }

  @Override
  public void mergeFrom(Conversation src) {
    super.mergeFrom(src);

    // The cast depends on isGroupInfo being true only for a GroupEvent. An empty group name or
    // name list leaves the current value in place.
    if (src.isGroupInfo()) {
      GroupEvent groupEvent = (GroupEvent) src;
      if (!StringUtils.isEmpty(groupEvent.getGroupName())) {
        this.groupName = groupEvent.getGroupName();
      }

      if (!StringUtils.isEmpty(groupEvent.getNameList())) {
        this.names = ((GroupEvent) groupEvent).getMemberNames();
      }
    }

    if (src instanceof SmsMessage2) {
      SmsMessage2 m = (SmsMessage2) src;
      if (m.remoteName != null) {
        if (remoteName == null) {
          remoteName = m.remoteName;
          // An existing name is only replaced by the incoming side's name when this side is outgoing.
        } else if ((this.direction == CallDirection.Outgoing) && (m.direction == CallDirection.Incoming)) {
          remoteName = m.remoteName;
        }
      }
    }
  }

  @Override
  public String getDisplayName() {
    String strCallRecord;
    if (isGroup()) {
      GroupContact group = ContactManager.INSTANCE.getGroup(groupId);
      if (group == null) {
        strCallRecord = groupId;
      } else {
        List<ContactBunch> contacts = group.collectContactPoints();
        if (contacts == null) {
          strCallRecord = groupId;
        } else {
          StringBuffer nums = new StringBuffer();
          for (ContactBunch current : contacts) {
            List<ContactPoint> msgPoints = (current.getContactPoints(ContactAction.SMS));
            if (msgPoints != null && msgPoints.size() > 0) {
              ContactPoint point = msgPoints.get(0);
              nums.append(point.getPhoneNumber().getRawNumber()).append(",");
            }
          }
          strCallRecord = nums.toString();
        }
      }
    } else if (this.remoteName != null) {
      strCallRecord = this.remoteName;
    } else if (StringUtils.isEmpty(chatId)) {
      strCallRecord = null;
    } else {
      String number = MessageUtils.normalizeNumber(chatId);
      if (StringUtils.isPhoneNumber(number)) {
        number = NameFormatter.formatForDisplay(number, true, true);
      }
      strCallRecord = number;
    }
    return strCallRecord;
  }
}
