/*
 * Parses XMPP chat-state notifications into ComposingMessage or PausedMessage instances and fills
 * in bare to and from JIDs. For composing, it builds a typing notice from the sender's roster
 * nickname, found through the CallNotifier module. These messages are marked incoming and never
 * report themselves complete.
 */
package unnamed;

import java.util.Map;

public class ChatStateMessage extends ChatMessage2 {

	public ChatStateMessage(String tid, String a) {
		super(tid, a);

		this.type = MessageType.MessageTypeIncoming;
	}

	public static Message2 parseChatState(XmlElement element,
			AbstractXmppModule module) {
		ChatStateMessage result = null;
		Map<String, String> attributes = element.attributes;
		if (attributes == null) {
			return result;
		}	
		// A missing type counts as chat; any other type, or neither a composing nor a paused
		// child, yields null, and composing wins when both children exist.
		String type = attributes.get("type");
		if (type == null || type.equals("chat")) {
			XmlElement composingElement = element.getChild("composing");
			XmlElement pausedElement = element.getChild("paused");
			boolean composing = composingElement != null;

			if (composing || pausedElement != null) {
				if (composing) {
					result = new ComposingMessage("", module);
				} else {
					result = new PausedMessage("", module);
				}
				String jid = element.attributes.get("to");
				if (jid != null) {
					result.setTo(MessageUtils.toBareJid(jid));
				}
				jid = element.attributes.get("from");
				if (jid != null) {
					jid = MessageUtils.toBareJid(jid);
					result.setFrom(jid);
				}
				if (composing) {
					CallNotifier cn = (CallNotifier) module
							.getModule(CallNotifier.class);
					RosterItem item = null;

					if (cn != null) {
						item = cn.getItem(jid);
					}

					// Text is set only when a roster item is found; otherwise the message keeps
					// the empty text it was built with.
					if (item != null) {
						String nickname = item.getNickname();
						result.setText(nickname == null ? "Typing..."
								: (nickname + " is typing..."));
					}
				}
			}
		}

		return result;
	}

	@Override
	public final boolean isComplete() {
		return false;
	}

}
