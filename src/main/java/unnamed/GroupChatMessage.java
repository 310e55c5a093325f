/*
 * Adds a group id to the chat message for messages addressed to a group. ChatMessage.parse creates
 * one from a to value containing "group" or from a group-id attribute. toXml addresses the group
 * instead of a number, and the id is persisted under smg next to the parent's keys.
 */
package unnamed;

import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupChatMessage extends ChatMessage {
	private static final Logger log6 =
			LoggerFactory.getLogger(GroupChatMessage.class);

	private String groupId;

	public GroupChatMessage(String groupId, String text, String jid) {
		// No remote name is given on this path.
		super(text, jid, null);
		this.groupId = groupId;
	}

	public GroupChatMessage(String groupId, String text, AbstractXmppModule connection, String remoteName) {
		super(text, connection, remoteName);
		this.groupId = groupId;
	}

	public GroupChatMessage(String groupId, String messageId, String text, AbstractXmppModule connection, String remoteName) {
		super(messageId, text, connection, remoteName);
		this.groupId = groupId;
	}

	protected GroupChatMessage() {
		super();
	}

	public final String getGroupId() {
		return this.groupId;
	}

	public final void setGroupId(String groupId) {
		this.groupId = groupId;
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
		String invite = "";
		if (super.invite)
			invite = " invite='true'";

		final StringBuilder builder = new StringBuilder(256);
		// Example: group id "42" yields to="group-42", the prefix ChatMessage.parse strips on the
		// way in. No invite-group-id is added here.
		builder.append("<send-message id=\"").append(this.messageId).append("\" to=\"").append("group-").append(this.groupId)
				.append("\" ");
		if (this.remoteName != null) {
			builder.append("remote-name=\"").append(XmlEscaper.escape(this.remoteName)).append("\" ");
		}

		builder.append(invite).append(" >\n");
		builder.append("<body>").append(XmlEscaper.escape(super.text)).append("</body>\n</send-message>");
		return builder.toString();
	}

	@Override
	public final SettingsMap readFrom(Map<String, Object> r) {
		SettingsMap reader = super.readFrom(r);

		if (reader == null) {
			reader = new SettingsMap(r);
		}

		// A missing smg resets the group id to null.
		this.groupId = reader.getString("smg", null);
		return reader;
	}

	@Override
	public final void writeTo(Map<String, Object> w) {
		super.writeTo(w);
		w.put("smg", this.groupId);
	}

	@Override
	public final boolean isComplete() {
		// Always complete, so ChatMessage.isReadyToShow depends only on the initial flag,
		// direction and pending state, whatever the status.
		return true;
	}

}
