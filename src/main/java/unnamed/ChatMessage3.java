/*
 * Conversation entry for a chat thread, either one-to-one or group, holding the chat id, group
 * data and a preview of the latest message with its direction. The static create methods return
 * the SMS subclass when the chat id is an SMS address and the plain XMPP chat otherwise.
 * applyMessage and mergeFrom update the preview and fire a change event. writeTo and load persist
 * the fields under short keys. Contact lookups go through ContactManager, and some results are
 * kept in a transient cache.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessage3 extends Conversation {

  private static final Logger LOG = LoggerFactory.getLogger(ChatMessage3.class);
  String chatId;
  /**
   * Stays None until a message of a handled type is applied. While it is None, writeTo leaves out
   * the preview.
   */
  CallDirection direction = CallDirection.None;
  protected String groupId;
  protected String groupName;
  /**
   * Filled by getContact and not persisted.
   */
  transient ContactBunch cachedThread = null;
  private String lastText;

  protected ChatMessage3(final ConversationType type, String chatId, final String msgId) {
    super(type, msgId);
    // The chat id is stored after passing through getLowerCaseHost, so isSameThread and contact
    // lookups see that form.
    this.chatId = ActivityThemer.getLowerCaseHost(chatId);
  }

  protected ChatMessage3(final ConversationType type, String chatId, final String msgId, String groupId) {
    super(type, msgId);
    this.groupId = groupId;
    // Giving a group id makes this a group chat.
    this.chatType = ChatScope.Group;
    this.chatId = ActivityThemer.getLowerCaseHost(chatId);
  }

  public static ChatMessage3 create(String chatId, final String msgId, final String remoteNumber) {
    return !ActivityThemer.isSmsAddress(chatId) ? new ChatMessage3(chatId, msgId) : new SmsMessage2(chatId, msgId, remoteNumber);
  }

  public static ChatMessage3 create(String chatId, final String msgId, final String remoteNumber, String groupId) {
    return !ActivityThemer.isSmsAddress(chatId) ? new ChatMessage3(chatId, msgId, groupId) : new SmsMessage2(chatId, msgId, remoteNumber, groupId);
  }

  protected ChatMessage3(String chatId, final String msgId) {
    this(ConversationType.XmppChat, chatId, msgId);
  }

  private ChatMessage3(String chatId, final String msgId, String groupId) {
    this(ConversationType.XmppChat, chatId, msgId, groupId);
    this.chatType = ChatScope.Group;
  }

  public void applyMessage(final ChatMessage2 message) {
    // Only incoming, outgoing and info messages update the preview. Any other type returns before
    // any state changes, so no event fires.
    switch (message.type) {
      case MessageTypeIncoming:
        direction = CallDirection.Incoming;
        break;
      case MessageTypeOutgoing:
        direction = CallDirection.Outgoing;
        break;
      case MessageTypeInfo:
        direction = CallDirection.Info;
        break;
      default:
        return;
    }
    String text = message.getText();
    // Texts longer than 60 characters are cut to their first 59 with "..." appended, so a
    // 100-character text becomes 62 characters.
    if ((text != null) && (text.length() > 60)) {
      text = text.substring(0, 59) + "...";
    }
    this.lastText = text;
    // Marks the entry as changed before listeners are notified.
    this.dirty = true;

    notifyChanged();
  }

  private void notifyChanged() {
    try {
      // An IOException from fireEvent is logged and not rethrown, so the caller carries on.
      fireEvent("ltm.changed", null);
    } catch (IOException e) {
      LOG.error("UnreadCount notification failed", e);
    }
  }

  public final String getPreview() {
    // A preview that is a local media URL is shown as a placeholder, not as the URL.
    if (Attachment.isLocalMediaUrl(this.lastText)) {
      return "[picture]";
    }
    return this.lastText;
  }

  public final boolean matchesSearch(final String searchString) {
    // A media preview matches only a search string that is itself a media URL. Otherwise the
    // search string must contain the preview's first 59 characters, which is the part kept by
    // truncation. A null search string with a non-null text preview throws NullPointerException.
    if (Attachment.isLocalMediaUrl(this.lastText)) {
      // Avoid matching with the content of the text preview if it is a media message.
      return Attachment.isLocalMediaUrl(searchString);
    } else if (this.lastText != null && searchString.contains(this.lastText.length() >= 59 ? this.lastText.substring(0, 59) : this.lastText)) {
      // The lastText may be cut to a length of 59 and "..." appended to it, so compare the same length.
      return true;
    }
    return false;
  }

  public final CallDirection getDirection() {
    return this.direction;
  }

  @Override
  public final boolean isSameThread(final Conversation to) {
    // The cast depends on super.isSameThread returning true only for a ChatMessage3. Two group
    // chats match by group id, and any other pair matches by chat id.
    if (super.isSameThread(to)) {
      final ChatMessage3 sms = (ChatMessage3) to;
      if (isGroup() && sms.isGroup()) {
        return this.groupId.equals(sms.groupId);
      }

      return this.chatId.equals(sms.chatId);
    }
    return false;
  }

  @Override
  public void mergeFrom(final Conversation to) {
    // This is decided from the timestamps before super.mergeFrom runs. The other entry's preview
    // and direction are taken when it is a ChatMessage3 whose timestamp is equal or later.
    boolean updateMessage = (getTimestamp() <= to.getTimestamp() && to instanceof ChatMessage3);
    super.mergeFrom(to);
    if (updateMessage) {
      final ChatMessage3 m = (ChatMessage3) to;
      lastText = m.lastText;
      direction = m.direction;

      notifyChanged();
    }
  }

  public final String getChatId() {
    return chatId;
  }

  @Override
  public String getTypeLabel() {
    return "message";
  }

  @Override
  public String getPluralLabel() {
    return "messages";
  }

  @Override
  public ContactBunch getContact() {
    // Only a found group contact or a non-visible one-to-one contact is cached. A visible contact
    // is looked up again on each call.
    if (cachedThread != null) {
      return cachedThread;
    }

    if (this.isGroup()) {
      GroupContact groupContact = ContactManager.INSTANCE.getGroup(groupId);
      if (groupContact != null) {
        cachedThread = groupContact;
      }
      return groupContact;
    } else {
      final ContactBunch contact = ContactManager.INSTANCE.getContact(this.chatId);
      if (contact != null && !contact.visible) {
        this.cachedThread = contact;
      }
      return contact;
    }
  }

  @Override
  public final ContactPoint getMessage() {
    final ContactBunch thread = getContact();
    // A group chat has no single contact point, so the result is null.
    return thread != null && !isGroup() ? thread.getFirstContactPoint(this.chatId, this.key) : null;
  }

  @Override
  public String getDisplayName() {
    // When the accountMovedSip setting is on, the name contact from ContactManager supplies the
    // name if one is returned.
    if (AppSettings.instance.accountMovedSip) {
      ContactBunch nameContact = ContactManager.INSTANCE.getOrCreateNameContact(chatId);
      if (nameContact != null) {
        return nameContact.getDisplayName();
      }
    }

    String strCallRecord;
    if (isGroup()) {
      GroupContact group = ContactManager.INSTANCE.getGroup(groupId);
      if (group == null) {
        strCallRecord = groupId;
      } else {
        // A group's name is each member's first SMS number followed by a comma, for example
        // "111,222,". Members without SMS points are skipped, and the group id is used when the
        // group or its member list is null.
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
    } else {
      // A phone address is shown as a formatted number, and any other chat id is shown unchanged.
      strCallRecord = MessageUtils.isPhoneAddress(chatId) ? NameFormatter.formatForDisplay(MessageUtils.extractNumber(chatId), true, true) : chatId;
    }
    return strCallRecord;
  }

  @Override
  protected void writeTo(Map<String, Object> dst, boolean storage) {
    super.writeTo(dst, storage);
    dst.put("xca", this.chatId);
    dst.put("grpid", this.groupId);
    dst.put("grpname", this.groupName);
    // The preview and its direction are written together, and only when a text exists and the
    // direction is set.
    if (this.lastText != null && this.direction != CallDirection.None) {
      dst.put("lmt", this.lastText);
      dst.put("lmd", this.direction.ordinal());
    }
  }

  @Override
  public SettingsMap load(Map<String, Object> src) {
    SettingsMap sm = super.load(src);
    if (sm == null) {
      sm = new SettingsMap(src);
    }

    this.chatId = sm.getString("xca", this.chatId);
    this.groupId = sm.getString("grpid", this.groupId);
    this.groupName = sm.getString("grpname", this.groupName);
    this.lastText = sm.getString("lmt", this.lastText);
    // The direction is restored by ordinal, so the CallDirection constant order must stay fixed.
    // Keys that are absent keep the current values.
    this.direction = CallDirection.values()[sm.getInt("lmd", this.direction.ordinal())];
    return sm;
  }

  @Override
  public List<ContactPoint> getMessages() {
    // Only a group contact yields contact points; for a one-to-one chat getContact returns a
    // non-group contact and the result is null.
    final ContactBunch contact = getContact();
    GroupContact group = contact instanceof GroupContact ? (GroupContact) contact : null;

    List<ContactPoint> msgContacts = null;
    if (group == null) {
      msgContacts = null;
    } else {
      List<ContactBunch> contacts = group.collectContactPoints();
      // A group with a null member list yields an empty list, not null.
      msgContacts = new ArrayList<ContactPoint>();
      if (contacts != null) {
        for (ContactBunch current : contacts) {
          List<ContactPoint> msgPoints = (current.getContactPoints(ContactAction.SMS));
          if (msgPoints != null && msgPoints.size() > 0) {
            ContactPoint point = msgPoints.get(0);
            msgContacts.add(point);
          }
        }
      }
    }
    return msgContacts;
  }

  public final String getGroupId() {
    return this.groupId;
  }

  public final void setGroupName(String name) {
    this.groupName = name;
  }

  public String getGroupName() {
    return this.groupName;
  }
}
