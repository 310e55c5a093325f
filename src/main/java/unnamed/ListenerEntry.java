package unnamed;

/**
 * Immutable pairing of a listener with its optional sender filter.
 */
final class ListenerEntry {

    public final EventListener2 listener;
    public final Object data;

    public ListenerEntry(final EventListener2 l, final Object checkPropValue) {
        listener = l;
        data = checkPropValue;
    }
}
