/*
 * Kinds of entry; the ordinal under "g" selects the subclass in fromMap.
 */
package unnamed;

public enum ConversationType {
    XmppChat, XmppCall, SMSChat, GVCall, SipCall, GroupChatInfo, Unknown
}
