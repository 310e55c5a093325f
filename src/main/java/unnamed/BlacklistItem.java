package unnamed;

/**
 * Marker item that places the row that opens the Wi-Fi blacklist in the connection settings list.
 */
public final class BlacklistItem {
}
