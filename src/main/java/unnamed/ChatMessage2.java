/*
 * Chat message carrying recipient, sender, thread id, owning account and a pending flag, converted
 * to and from XMPP message stanzas, parsed XML elements and property maps. parseMessage builds an
 * incoming instance from a received element. toXml serializes an outgoing one against the live
 * connection. readFrom and writeTo persist from, to and pending under the same three keys.
 * Constructors that take a module derive the account string from the connection config through
 * formatTktnAddress.
 */
package unnamed;

import java.io.Serializable;
import java.util.Map;

public class ChatMessage2 extends Message2 implements Serializable {

	protected String to;
	protected String from;
	protected String threadId;
	public String account = null;
	protected boolean pending = false;
	public boolean invite = false;
	protected ChatMessage2() {
	
	}

	public ChatMessage2(String tid, String addr) {
		super(tid);
		this.account = addr;
	}

	public ChatMessage2(String tid, AbstractXmppModule module) {
		this(tid, formatTktnAddress(module.getConnection().config));
	}

	/**
	 * Prefixes the username with "tktn-sip:" only when the vendor equals "SipTktn": username user1
	 * then gives "tktn-sip:user1", and any other vendor gives plain "user1".
	 */
	public static String formatTktnAddress(CallHistoryRecord account) {
		return (StringUtils.areEqual(account.vendor, "SipTktn") ? "tktn-sip:" : "")
				+ account.username;
	}

	public static String getRawAddress(CallHistoryRecord account) {
		return  account.username;
	}

	@Override
	public final String getRemoteId() {
		return this.to;
	}

	public void setTo(String a) {
		this.to = a;
	}

	public final boolean isPending() {
		return this.pending;
	}

	public final void clearPending() {
		this.pending = false;
	}

	public void setTimestamp(long time) {
		this.timestamp = time;
	}

	public final void setThreadId(String val) {
		this.threadId = val;
	}

	
	public String toXml(XmppConnection conn) {
		// Overwrites from with the bare form of the bound JID, so getFrom returns that value after
		// serialization, while the stanza's from attribute below keeps the full bound JID.
		this.from = MessageUtils.toBareJid(conn.getBoundJid());
		// The two branches differ only in the invite='true' attribute on the opening tag.
		String res = invite ? "<message to=\"" + this.to + "\" from=\""
				+ conn.getBoundJid() + "\" type=\"chat\" " + " invite='true'"
				+ " xml:lang=\"en\">" : "<message to=\"" + this.to
				+ "\" from=\"" + conn.getBoundJid() + "\" type=\"chat\" "
				+ " xml:lang=\"en\">";

		res += "<body>" + XmlEscaper.escape(this.text)
				+ "</body></message>";
		return res;
	}

	public final String getFrom() {
		return this.from;
	}

	public void setFrom(String sender) {
		this.from = sender;
	}

	public static Message2 parseMessage(XmlElement element,
			AbstractXmppModule module) {
		ChatMessage2 result = null;

		XmlElement body = element.getChild("body");

		// Without a body child the result stays null, so callers must handle a missing message.
		if (body != null) {

			result = new ChatMessage2(body.text, module);
			result.type = MessageType.MessageTypeIncoming;
			// Both addresses are reduced to bare JIDs, and an absent attribute leaves its field
			// null.
			String jid = element.attributes.get("to");
			if (jid != null) {
				result.setTo(MessageUtils.toBareJid(jid));
			}
			jid = element.attributes.get("from");
			if (jid != null) {
				result.setFrom(MessageUtils.toBareJid(jid));
			}
		}

		return result;
	}

	@Override
	public SettingsMap readFrom(Map<String, Object> properties) {
		SettingsMap result = super.readFrom(properties);

		// A parent that returns null still gets a SettingsMap wrapping the same properties, so the
		// reads below always have a source.
		if (result == null) {
			result = new SettingsMap(properties);
		}

		// These keys must stay in step with the ones writeTo uses.
		this.from = result.getString("xmb", this.from);
		this.to = result.getString("xma", this.to);
		this.pending = result.getBoolean("xmg", this.pending);

		return result;
	}

	@Override
	public void writeTo(Map<String, Object> properties) {
		super.writeTo(properties);

		// A null from or to is left out of the map, while pending is always written.
		if (this.from != null) {
			properties.put("xmb", this.from);
		}
		if (this.to != null) {
			properties.put("xma", this.to);
		}
		properties.put("xmg", Boolean.valueOf(this.pending));
	}

	
}
