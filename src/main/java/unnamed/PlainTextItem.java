/*
 * TextItem subclass; the adapter's exact-class check lists it separately to draw its text.
 */
package unnamed;

public class PlainTextItem extends TextItem {
    public PlainTextItem(String text) {
        super(text);
    }
}
