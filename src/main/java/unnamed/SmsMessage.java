/*
 * Represents a forwarded SMS carried over the XMPP connection. parseSms builds one from an element
 * typed sms-fwd that has a body, taking direction, thread id, message index and server time from
 * attributes. toXml writes it back as an sms-message element, and getIdString joins server time,
 * thread and index into a key. readFrom and writeTo persist those fields on top of the parent
 * keys.
 */
package unnamed;

import java.util.Map;

public final class SmsMessage extends ChatMessage2 {
	private int messageIndex;
	/**
	 * Starts as a copy of the creation timestamp; parseSms and readFrom overwrite it.
	 */
	public long serverTime = timestamp;
	public String threadId2;

	private SmsMessage(String text, final String jid) {
		super(text, jid);
	}

	public SmsMessage(String text, AbstractXmppModule connection) {
		this(text, formatTktnAddress(connection.getConnection().config));
	}

	protected SmsMessage() {
		super();
	}

	@Override
	public final String getIdString() {
		// Example: server time 1700, thread "t1" and index 4 give "1700-t1-4"; without a thread
		// the literal "O_o" stands in its place.
		return new StringBuilder()
				.append(serverTime)
				.append("-")
				.append(this.threadId2 == null ? "O_o" : this.threadId2)
				.append('-')
				.append(this.messageIndex)
				.toString();
	}

	/**
	 * To xml.
	 *
	 * @param connection
	 *            the connection
	 * @return the string
	 */
	@Override
	public final String toXml(XmppConnection connection) {
		this.from = connection.getConfig().getJid();
		final String invite = super.invite ? " invite='true'" : "";
		// from has just been set to the account JID; to and from go in as they are, and only the
		// body is escaped.
		return "<sms-message to=\"" +
				this.to +
				"\" from=\"" + this.from + "\" " + invite + " >" + "<body>" + XmlEscaper.escape(super.text) +
				"</body>" + "</sms-message>";

	}

	@SuppressWarnings({
		"unused", "unchecked"
	})
	public static Message2 parseSms(XmlElement incomingElement, AbstractXmppModule connection) {
		Map<String, String> att = incomingElement.attributes;
		XmlElement x = null;
		// An element of any other type, or one without a body, yields null.
		if (att != null && att.get("type") != null && (att.get("type")).equals("sms-fwd")) {
			x = incomingElement.getChild("body");
			if (x != null) {
				SmsMessage message = new SmsMessage(x.text, connection);
				if (att.get("direction") != null && StringUtils.areEqual(att.get("direction"), "out"))
					message.type = MessageType.MessageTypeOutgoing;
				else
					message.type = MessageType.MessageTypeIncoming;

				message.initial = att.get("initial") != null && StringUtils.areEqual(att.get("initial"), "1");
				message.threadId2 = att.get("thread-id");
				// Both attributes are required: Integer.parseInt and Long.parseLong throw
				// NumberFormatException when a value is missing or not numeric.
				message.messageIndex = Integer.parseInt(att.get("message-index"));
				message.serverTime = Long.parseLong(att.get("server-time"));
				// Only "yes" marks the message unread, whereas ChatMessage.parse also accepts
				// "true".
				if (att.get("unread") != null && att.get("unread").equals("yes")) {
					message.pending = true;
				} else {
					message.pending = false;
				}
				// The account address is a fallback; from and to attributes, when present, replace
				// it with bare JIDs.
				message.setTo(message.account);
				final String sfrom = incomingElement.attributes.get("from");
				final String sto = incomingElement.attributes.get("to");
				if (sfrom != null)
					message.setFrom(MessageUtils.toBareJid(sfrom));
				if (sto != null)
					message.setTo(MessageUtils.toBareJid(sto));
				return message;
			}
		}
		return null;
	}

	@Override
	public final boolean isReadyToShow() {
		// Any non-incoming type qualifies without pending, incoming ones need pending, and initial
		// messages never show.
		return !this.initial && (this.isIncoming() && this.pending || !this.isIncoming()) && this.isComplete();
	}

	@Override
	public final SettingsMap readFrom(Map<String, Object> r) {
		SettingsMap reader = super.readFrom(r);

		if (reader == null) {
			reader = new SettingsMap(r);
		}

		// Missing sma and sme keep the current values; missing smc and smf reset to null and 0.
		this.account = reader.getString("sma", this.account);
		this.threadId2 = reader.getString("smc", null);
		this.messageIndex = reader.getInt("sme", this.messageIndex);
		this.serverTime = reader.getLong("smf", 0);
		return reader;
	}

	@Override
	public final void writeTo(Map<String, Object> w) {
		super.writeTo(w);
		if (this.account != null)
			w.put("sma", this.account);

		if (this.threadId2 != null)
			w.put("smc", this.threadId2);

		w.put("sme", this.messageIndex);
		w.put("smf", this.serverTime);
	}
}
