/*
 * Models a one-to-one chat message that is either built locally for sending or parsed from an
 * incoming send-message element, then turned into outgoing XML or a key-value map. parse chooses
 * between this class and GroupChatMessage from the to and group-id attributes. It sets direction,
 * status and flags, and normalizes addresses through setTo and setFrom. Besides the inherited
 * creation timestamp it keeps a server timestamp, which setTimestamp, parse and readFrom update
 * and which getIdString joins with the message id.
 */
package unnamed;

import java.util.Map;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessage extends ChatMessage2 {

	private static final Logger log4 =
			LoggerFactory.getLogger(ChatMessage.class);

	/**
	 * Set to a random UUID by the outgoing constructor; the parsing constructor and readFrom
	 * overwrite it, and readFrom sets null when the key is missing.
	 */
	public String messageId;
	/**
	 * Field initializers run after the superclass constructors, so this starts as a copy of the
	 * inherited creation timestamp.
	 */
	private long serverTimestamp = timestamp;
	protected String remoteName;
	private String errorMessage;

	/**
	 * The constructor for outgoing messages
	 *
	 * @param text
	 * @param jid
	 */
	public ChatMessage(String text, String jid, String remoteName) {
		super(text, jid);
		this.messageId = UUID.randomUUID().toString();
		this.status = MessageStatus.MessageStatusUnknown;
		this.remoteName = remoteName;
	}

	public ChatMessage(String text, AbstractXmppModule connection, String remoteName) {
		// The jid passed on is derived from the connection's configuration through
		// formatTktnAddress.
		this(text, formatTktnAddress(connection.getConnection().config), remoteName);
	}

	public ChatMessage(String messageId, String text, AbstractXmppModule connection, String remoteName) {
		this(text, formatTktnAddress(connection.getConnection().config), remoteName);
		// Assigned after the delegated constructor, so it replaces the random UUID with the id
		// received from the server.
		this.messageId = messageId;
	}

	/**
	 * Leaves fields at their defaults for Message2.create, which fills them through readFrom.
	 */
	protected ChatMessage() {
		super();
	}

	public final String getMessageId() {
		return this.messageId;
	}

	public final long getServerTimestamp() {
		return this.serverTimestamp;
	}

	@Override
	public final void setTo(String value) {
		this.to = value;
		// A value that MessageUtils.tryParseJid rejects is replaced by
		// ActivityThemer.getLowerCaseHost(value); a parseable one is kept as given.
		if (MessageUtils.tryParseJid(value) == null)
			this.to = ActivityThemer.getLowerCaseHost(value);
	}

	@Override
	public final void setFrom(String value) {
		this.from = value;
		// Same normalization as setTo.
		if (MessageUtils.tryParseJid(value) == null)
			this.from = ActivityThemer.getLowerCaseHost(value);
	}

	@Override
	public final String getIdString() {
		// Example: serverTimestamp 1700 with no message id gives "1700-na"; with id "ab" it gives
		// "1700-ab".
		return new StringBuilder()
				.append(this.serverTimestamp)
				.append("-")
				.append(this.messageId == null ? "na" : this.messageId)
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
	public String toXml(XmppConnection connection) {
		// from is set to the account JID before building, so a message that is not outgoing takes
		// its to number from this JID.
		this.from = connection.getConfig().getJid();
		String invite = "";
		if (super.invite)
			invite = " invite='true'";

		// A non-empty inherited threadId is sent as invite-group-id even when the invite flag is
		// off.
		if (StringUtils.isEmpty(super.threadId) != true) {
			invite += " invite-group-id=\"" + super.threadId + "\"";
		}

		final StringBuilder builder = new StringBuilder(256);
		// The to attribute holds only the number MessageUtils.extractNumber takes from the remote
		// id for outgoing messages, or from the sender otherwise.
		builder.append("<send-message id=\"").append(this.messageId).append("\" to=\"").append(this.isOutgoing() ? MessageUtils.extractNumber(this.getRemoteId())
				: MessageUtils.extractNumber(this.getFrom())).append(
						"\" ");
		if (this.remoteName != null) {
			// The remote name and the body are user text, so they pass through XmlEscaper before
			// going into the attribute and the element.
			builder.append("remote-name=\"").append(XmlEscaper.escape(this.remoteName)).append("\" ");
		}

		builder.append(invite).append(" >\n");
		builder.append("<body>").append(XmlEscaper.escape(super.text)).append("</body>\n</send-message>");

		return builder.toString();
	}

	@Override
	public boolean isComplete() {
		// Only Sent and Delivered count; Sending, Failed and Unknown keep isReadyToShow false.
		return this.status == MessageStatus.MessageStatusSent || this.status == MessageStatus.MessageStatusDelivered;
	}

	/**
	 * Parses the incoming element.
	 *
	 * @param incomingElement
	 *            the incoming element
	 * @param connection
	 *            the connection
	 * @return the message2
	 */
	public static Message2 parse(XmlElement incomingElement, AbstractXmppModule connection) {
		// Stays null, and null is returned, when the element has no attributes or no id attribute.
		ChatMessage message = null;
		XmlElement x = null;
		Map<String, String> att = incomingElement.attributes;
		boolean invites = false;
		if (att != null) {
			final String id = att.get("id");
			if (id != null) {
				x = incomingElement.getChild("body");
				String rn = att.get("remote-name");
				// A message-send-error element, or any element without a body, takes the failure
				// branch below.
				if (!StringUtils.areEqual(incomingElement.name, "message-send-error") && x != null) {
					final String to = att.get("to");

					String group_id = att.get("group-id");

					// A to value containing "group" wins over group-id. Removing "group-" turns
					// "group-42" into group id "42". A plain ChatMessage is made only when neither
					// is present.
					if (to != null && to.contains("group")) {
						group_id = to.replaceAll("group-", "");
						message = new GroupChatMessage(group_id, id, x.text, connection, rn);
					} else if (group_id != null) {
						group_id = group_id.replaceAll("group-", "");
						message = new GroupChatMessage(group_id, id, x.text, connection, rn);
					} else {
						message = new ChatMessage(id, x.text, connection, rn);
					}
					// direction "out" marks our own message echoed back as Sent/Outgoing; any
					// other or missing value means Delivered/Incoming. setStatus fires a
					// status-change event.
					if (att.get("direction") != null && StringUtils.areEqual(att.get("direction"), "out")) {
						message.setStatus(MessageStatus.MessageStatusSent);
						message.type = MessageType.MessageTypeOutgoing;
					} else {
						message.setStatus(MessageStatus.MessageStatusDelivered);
						message.type = MessageType.MessageTypeIncoming;
					}

					message.initial = att.get("initial") != null && StringUtils.areEqual(att.get("initial"), "1");
					String s = att.get("timestamp");
					// Long.parseLong throws NumberFormatException on a non-numeric timestamp,
					// which escapes parse; without the attribute the creation time stays.
					if (s != null)
						message.serverTimestamp = Long.parseLong(s);
					// Unread is accepted as "yes" or "true"; anything else clears pending.
					message.pending = StringUtils.areEqual(att.get("unread"), "yes")
							|| StringUtils.areEqual(att.get("unread"), "true");
					invites = StringUtils.areEqual(att.get("invite"), "yes")
							|| StringUtils.areEqual(att.get("invite"), "true");
					message.invite = invites;
					// The account is set first and then replaced: group messages are addressed to
					// the stripped group id, others to the bare JID of the to attribute.
					message.setTo(message.account);
					if (to != null && to.contains("group")) {
						String groupId = to.replaceAll("group-", "");
						((GroupChatMessage) message).setGroupId(groupId);
						message.setTo(groupId);
					} else {
						message.setTo(MessageUtils.toBareJid(to));
					}
					// from is applied only when the attribute is present; otherwise the value from
					// the constructors stays.
					final String sfrom = att.get("from");
					if (sfrom != null)
						message.setFrom(MessageUtils.toBareJid(sfrom));
				}
				else {
					String group_id = null;
					String to = att.get("to");
					group_id = att.get("group-id");

					if (to != null && to.contains("group")) {
						group_id = to.replaceAll("group-", "");
						message = new GroupChatMessage(group_id, id, "", connection, rn);
					} else if (group_id != null) {
						group_id = group_id.replaceAll("group-", "");
						message = new GroupChatMessage(group_id, id, "", connection, rn);
					} else
						message = new ChatMessage(id, "", connection, rn);

					// Failed entries keep empty text and carry the error attribute; type and
					// addresses are not set in this branch.
					message.setStatus(MessageStatus.MessageStatusFailed);
					message.errorMessage = att.get("error");
				}
			}
		}

		return message;
	}

	@Override
	public final boolean isReadyToShow() {
		// Example: a non-initial incoming message that is pending and Delivered is ready; with
		// pending false it is not, and an initial message never is.
		return !this.initial &&
				(Boolean.valueOf(this.isIncoming() && this.pending) || this.isOutgoing()) &&
				this.isComplete();
	}

	@Override
	public SettingsMap readFrom(Map<String, Object> r) {
		// If super returns a null reader, it is replaced by a fresh wrapper over the same map, so
		// the keys below can still be read.
		SettingsMap reader = super.readFrom(r);

		if (reader == null) {
			reader = new SettingsMap(r);
		}

		// A missing sma keeps the current account, while missing smu, smf, rn and etx reset to
		// null or 0.
		this.account = reader.getString("sma", this.account);
		this.messageId = reader.getString("smu", null);
		this.serverTimestamp = reader.getLong("smf", 0);
		this.remoteName = reader.getString("rn", null);
		this.errorMessage = reader.getString("etx", null);
		return reader;
	}

	@Override
	public void writeTo(Map<String, Object> w) {
		super.writeTo(w);
		if (this.account != null)
			w.put("sma", this.account);

		// smu and smf are always written, even a null id; account, remote name and error are
		// written only when non-null.
		w.put("smu", this.messageId);
		w.put("smf", this.serverTimestamp);
		if (this.remoteName != null)
			w.put("rn", this.remoteName);
		if (this.errorMessage != null)
			w.put("etx", this.errorMessage);
	}

	public final String getRemoteName() {
		return remoteName;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final void setErrorMessage(String value) {
		errorMessage = value;
	}

	@Override
	public final void setTimestamp(long value) {
		// Keeps serverTimestamp equal to the display timestamp; InfoMessage relies on this when it
		// sets its time.
		this.timestamp = value;
		this.serverTimestamp = this.timestamp;
	}

}
