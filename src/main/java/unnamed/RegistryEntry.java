/*
 * Mutable record filled in by EntityRegistry.register; -1 and null mark unset fields.
 */
package unnamed;

final class RegistryEntry {
	int index = -1;
	byte kind = -1;
	String name = null;
	String value = null;

	private RegistryEntry() {
	}

	RegistryEntry(byte ignored) {
		this();
	}
}
