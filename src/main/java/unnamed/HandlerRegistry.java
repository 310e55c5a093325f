/*
 * Process-wide registry of AttachmentFactory objects by name, reached through INSTANCE.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class HandlerRegistry {
    public static final HandlerRegistry INSTANCE = new HandlerRegistry();
    private final Map<String, AttachmentFactory> factories = new HashMap<String, AttachmentFactory>();

    /**
     * A second register under the same name replaces the first.
     */
    public final void register(String name, AttachmentFactory factory) {
        this.factories.put(name, factory);
    }

    /**
     * Returns null when no factory is registered under str; otherwise it returns that factory's
     * result for map.
     */
    public final Map<String, Object> create(String str, Map<String, Object> map) {
        if (factories.get(str) != null) {
            return factories.get(str).create(map);
        }
        return null;
    }
}
