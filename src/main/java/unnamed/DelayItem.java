package unnamed;

/**
 * Marker item that places the keep-alive delay row in the connection settings list.
 */
public final class DelayItem {
}
