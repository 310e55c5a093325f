package unnamed;

/**
 * Callback for dispatched events; the roster may be null.
 */
public interface EventListener2 {
    public void onNotify(KeyValueMap b, String e);
}
