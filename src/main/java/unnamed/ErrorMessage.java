/*
 * Builds an error-typed message from an incoming element whose type attribute is error. parseError
 * turns the first child of the error element, and its text child, into one readable line. The
 * sender's bare JID becomes the message's to address.
 */
package unnamed;

import java.io.Serializable;
import java.util.Map;

public final class ErrorMessage extends ChatMessage2 implements Serializable {

	/**
	 * @param text
	 * @param jid
	 */
	private ErrorMessage(String text, String jid) {
		super(text, jid);
		// Every constructor forces the error type, including the no-argument one that
		// Message2.create uses.
		super.type = MessageType.MessageTypeError;
	}

	private ErrorMessage(String text, AbstractXmppModule connection) {
		this(text, formatTktnAddress(connection.getConnection().config));
	}

	protected ErrorMessage() {
		super();
		this.type = MessageType.MessageTypeError;
	}

	/**
	 * Parse error.
	 *
	 * @param incomingElement
	 *            the incoming element
	 * @param connection
	 *            the connection
	 * @return the message2
	 */
	public static Message2 parseError(XmlElement incomingElement, AbstractXmppModule connection) {
		Map<String, String> att = incomingElement.attributes;
		ErrorMessage message = null;
		XmlElement x = null;
		// Returns null for an element without attributes or whose type is not error (compared
		// ignoring case).
		if (att != null && StringUtils.equalsIgnoreCase(att.get("type"), "error")) {
			x = incomingElement.getChild("body");

			x = incomingElement.getChild("error");
			XmlElement errItem = null;
			// Example: a first child named "item-not-found" with text "gone", plus a connection,
			// gives the configured vendor followed by " returned error: item-not-found gone"; with
			// no child or no connection the text is "Unknown error occurred".
			if (x != null && x.children.size() > 0)
				errItem = x.children.get(0);
			final String text = x != null && x.getChild("text") != null ? " " + x.getChild("text").text : "";
			String err = errItem != null && connection != null ? connection.getConnection().getConfig().vendor
					+ " returned error: " + errItem.name
					+ text
					: "Unknown error occurred";
			// With no connection there is no address to format, so the message carries no jid.
			message = connection != null ? new ErrorMessage(err, connection) : new ErrorMessage(err, (String) null);
			message.type = MessageType.MessageTypeError;
			final String sfrom = incomingElement.attributes.get("from");
			if (sfrom != null)
				message.setTo(MessageUtils.toBareJid(sfrom));
		}

		return message;
	}

}
