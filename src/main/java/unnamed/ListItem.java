package unnamed;

/**
 * Represents single list item for {@link TypedListAdapter}.
 */
public final class ListItem {

    protected final String text;
    protected final int layoutRes;

    /**
     * Creates item which represents section header label
     * @param text header text
     */
    public ListItem(String text) {
        // Uses -1 for layoutRes, which the adapter treats as a header.
        this(text, -1);
    }

    /**
     * Creates regular item
     * @param text item text
     */
    public ListItem(String text, int layoutRes) {
        this.text = text;
        this.layoutRes = layoutRes;
    }

    /**
     * Creates header item without text
     */
    public ListItem() {
        // Header with null text.
        this(null, -1);
    }
}
