package unnamed;

/**
 * Told when a connection fails on I/O, so that its owner can drop it and reconnect.
 */
public interface ConnectionErrorListener {
	void onConnectionError(BaseConnection connection);
}
