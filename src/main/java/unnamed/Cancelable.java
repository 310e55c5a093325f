package unnamed;

/**
 * A view holder's pending work, cancelled when its list adapter is disposed.
 */
public interface Cancelable {
    void cancel();
}
