/*
 * Sends an invite as a plain chat message element. toXml stores the bare bound JID in from, but
 * writes the full bound JID into the from attribute. The text is escaped into the body, with the
 * invite flag added when it is set.
 */
package unnamed;

public final class XmppInvite extends ChatMessage2 {
	/**
	 * Instantiates a new xmpp invite.
	 * @param text the text
	 * @param jid the jid
	 */
	private XmppInvite(String text, String jid) {
		super(text, jid);
	}

	public XmppInvite(String text, AbstractXmppModule connection) {
		this(text, formatTktnAddress(connection.getConnection().config));
	}

	@Override
	public final String toXml(XmppConnection connection) {
		this.from = MessageUtils.toBareJid(connection.getBoundJid());
		final String invite = super.invite ? " invite='true'" : "";
		return "<message to=\"" + to + "\" from=\"" + connection.getBoundJid() + "\" " + invite +
				"  type=\"chat\" xml:lang=\"en\">" + "<body>" + XmlEscaper.escape(text) + "</body>" + "</message>";

	}

}
