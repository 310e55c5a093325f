/*
 * Empty class; Event creates one instance when Event is first initialized.
 */
package unnamed;

public final class EventHelper {
    EventHelper() {
    }
}
