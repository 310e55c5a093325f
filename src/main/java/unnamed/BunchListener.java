package unnamed;

import java.io.IOException;

/**
 * Listener of an observable object, added under an event name with ConnectionEvent.addListener.
 * It is called on the thread that fires the event.
 */
public interface BunchListener<T> {
    void onEvent(String name, ConnectionEvent source) throws IOException;
}
