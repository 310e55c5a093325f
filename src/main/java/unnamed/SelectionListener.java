/*
 * Callback with one method receiving a selected position.
 */
package unnamed;

public interface SelectionListener {

    void onSelected(int position);
}
