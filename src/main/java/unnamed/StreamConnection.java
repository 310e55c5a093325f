package unnamed;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

/**
 * A stream socket served by a selector loop.
 */
public interface StreamConnection {
	/**
	 * Takes bytes read from the socket.
	 */
	void handleRead(ByteBuffer buffer);

	/**
	 * Reads what the socket holds into the buffer and returns the count.
	 */
	int readTo(ByteBuffer buffer);

	/**
	 * 1 while an operation is pending, otherwise 0.
	 */
	int getState();

	boolean hasPendingData();

	/**
	 * Drops a key that fired after the connection closed.
	 */
	void cancelKey(SelectionKey key);
}
