/*
 * Wraps a String-keyed HashMap. Its get and put ignore null keys, and put also ignores null
 * values, so callers can pass optional entries without checks.
 */
package unnamed;

import java.util.HashMap;

public final class KeyValueMap {

    public final HashMap<String, Object> map;

    public KeyValueMap() {
        map = new HashMap<String, Object>();
    }

    /**
     * Reads args as alternating key, value pairs, casting each key to String. An odd-length or
     * null array adds nothing, and a null key or value skips only its own pair.
     */
    public KeyValueMap(Object[] args) {
        this();
        if (args != null && args.length % 2 == 0) {
            for (int i = 0; i < args.length; i += 2) {
                put((String) args[i], args[i + 1]);
            }
        }
    }

    public final Object get(String key) {
        if (key == null) return null;
        return map.get(key);
    }

    public final void put(String key, Object value) {
        if (value == null || key == null) return;
        map.put(key, value);
    }

    public final String toString() {
        return "NB, map=" + map;
    }
}
