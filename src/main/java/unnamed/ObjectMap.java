package unnamed;

import java.util.HashMap;

/**
 * Name index of EntityRegistry.
 */
@SuppressWarnings("serial")
final class ObjectMap extends HashMap<String, RegistryEntry> {
}
