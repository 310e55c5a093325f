/*
 * HashMap wrapper whose put ignores null keys and treats a null value as removal; get returns null
 * for a null key.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class StringMap {

	public final Map<String, String> map = new HashMap();

	public final String get(String key) {
		


		return key == null ? null : ((String) this.map.get(key));
	}

	public final void put(String key, String value) {
		
		if (key != null) {

			if (value == null) {
				this.map.remove(key);
			} else {
				this.map.put(key, value);
			}
		}
	}

	/**
	 * Returns the live key view, so removing from it removes entries.
	 */
	public final Set<String> keys() {
		return this.map.keySet();
	}

}
