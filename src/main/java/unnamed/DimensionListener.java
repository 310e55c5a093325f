/*
 * Callback with one method receiving a width and a height.
 */
package unnamed;

public interface DimensionListener {

    void onDimensionsChanged(int width, int height);
}
