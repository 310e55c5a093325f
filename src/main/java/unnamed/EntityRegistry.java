/*
 * Records each named entity once, keeping the ones with a value in a growable array in
 * registration order.
 */
package unnamed;

final class EntityRegistry {
	final ObjectMap byName = new ObjectMap();

	int count = 0;
	RegistryEntry[] entries = new RegistryEntry[4];

	/**
	 * Returns false and changes nothing when the name exists. Valued entries take the next index;
	 * otherwise the index is -1, or -2 when type is 1.
	 */
	final boolean register(String name, String value, byte type) {
		if (byName.get(name) != null) {
			return false;
		}
		final RegistryEntry entry2 = new RegistryEntry((byte) 0);
		byName.put(name, entry2);
		final RegistryEntry newEntry = entry2;
		newEntry.name = name;
		newEntry.value = value;
		if (value == null) {
			newEntry.index = -1;
		} else {
			// Doubles the array when full: 4, then 8.
			if (count == entries.length) {
				final RegistryEntry[] lookup = entries;
				entries = new RegistryEntry[lookup.length << 1];
				System.arraycopy(lookup, 0, entries, 0, lookup.length);
			}
			entries[count] = entry2;
			(entry2).index = count++;
		}
		(entry2).kind = type;
		if (type == 1 && value == null) {
			(entry2).index = -2;
		}
		return true;
	}
}
