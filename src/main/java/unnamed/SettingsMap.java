/*
 * Typed read access over a map of settings that returns the given default when a key is missing or
 * mapped to null.
 */
package unnamed;

import java.util.Map;

public final class SettingsMap {
    
    private final Map<String, Object> values;
    
    public SettingsMap(Map<String, Object> values) {
        this.values = values;
    }
    
    public final long getLong(String key, long defaultValue) {
        Object val = values.get(key);
        // The stored value is cast, so a value of another type, such as an Integer read through
        // getLong, throws ClassCastException rather than falling back to the default.
        return (val != null) ? (Long) val : defaultValue;
    }
    
    public final String getString(String key, String defaultValue) {
        Object val = values.get(key);
        return (val != null) ? (String) val : defaultValue;
    }
    
    public final boolean getBoolean(String key, boolean defaultValue) {
        Object val = values.get(key);
        return (val != null) ? (Boolean) val : defaultValue;
    }
    
    public final int getInt(String key, int defaultValue) {
        Object val = values.get(key);
        return (val != null) ? (Integer) val : defaultValue;
    }
    
    /**
     * There is no default here: a missing key gives null.
     */
    public final byte[] getBytes(String key) {
        Object val = values.get(key);
        return (null == val) ? null : (byte[]) val;
    }
}
