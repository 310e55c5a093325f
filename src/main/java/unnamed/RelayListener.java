package unnamed;

/**
 * Told whether the relay configuration was obtained.
 */
public interface RelayListener {
    void onRelayResult(boolean success);
}
