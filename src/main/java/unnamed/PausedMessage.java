package unnamed;

/**
 * Chat state sent when the peer stops typing.
 */
public final class PausedMessage extends ChatStateMessage {

	private PausedMessage(String tid, String address) {
		super(tid, address);
	}

	public PausedMessage(String tid, AbstractXmppModule module) {
		this(tid, ChatMessage2.formatTktnAddress(module.getConnection().config));
	}

}
