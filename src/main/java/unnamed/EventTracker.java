/*
 * Destination for event batches, set up with free-form configuration arguments.
 */
package unnamed;

import java.util.ArrayList;

public interface EventTracker {
	void deliver(ArrayList<AppEvent> events);
	void configure(Object... args);
}
