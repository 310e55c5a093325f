/*
 * Wraps a string that the adapter shows as a row label through toString.
 */
package unnamed;

public class TextItem {
    private String text;

    public TextItem(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
