/*
 * Builds a result map from an input map; HandlerRegistry looks these up by name.
 */
package unnamed;

import java.util.Map;

public interface AttachmentFactory {
    Map<String, Object> create(Map<String, Object> map);
}
