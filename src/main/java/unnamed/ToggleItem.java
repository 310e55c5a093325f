package unnamed;

/**
 * Marker item that places the wifi-only toggle row in the connection settings list.
 */
public final class ToggleItem {
}
