package unnamed;

import java.io.IOException;

/**
 * One end of the framed connection (see PacketHandler): the client's ConnectionService, or the
 * stand-in server.
 */
public interface ConnectionProtocol {
	/**
	 * The login document a client sends as its first frame, already packed with gzip.
	 */
	byte[] getLoginPacket();

	/**
	 * Handles one incoming frame. For a synchronous call the result goes back as the reply;
	 * PacketHandler.REJECTED refuses the call.
	 */
	byte[] handleInvocation(BaseConnection connection, short word, byte[] data) throws IOException;
}
