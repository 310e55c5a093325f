package unnamed;

/**
 * Marker item that places the status message row in the account status list.
 */
public final class MessageItem {
}
