/*
 * Callback that receives one fully parsed top-level stanza element.
 */
package unnamed;

import java.io.IOException;

public interface StanzaListener {
    void handle(final XmlElement element) throws IOException;
}
