package unnamed;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * A channel served by a selector loop (NetworkGroup).
 */
public interface SelectableHandler {
	SelectableChannel getChannel();

	/**
	 * The channel's key is ready.
	 */
	void receive(SelectionKey key) throws IOException;

	/**
	 * 1 while the handler takes writes, 0 once it is closing.
	 */
	int canWrite();

	boolean isOpen();

	/**
	 * The loop shuts down; nothing is received afterwards.
	 */
	void stop();
}
