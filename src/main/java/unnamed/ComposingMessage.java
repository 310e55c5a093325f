/*
 * Composing chat-state message whose public constructor derives its account address from the
 * module's connection config.
 */
package unnamed;

public final class ComposingMessage extends ChatStateMessage {

	private ComposingMessage(String tid, String address) {
		super(tid, address);
	}

	public ComposingMessage(String tid, AbstractXmppModule module) {
		this(tid, ChatMessage2.formatTktnAddress(module.getConnection().config));
	}

}
