package unnamed;

/**
 * An item with a stable id, used as the list adapter's item id.
 */
public interface Identifiable {
    long getId();
}
