/*
 * Decodes bitmaps from file paths on demand and keeps them in one shared map, wrapped by
 * Collections.synchronizedMap and keyed by path.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Collections;
import java.util.Map;

public final class BitmapCache {
	public static final BitmapCache instance = new BitmapCache();
	
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new LruCache<String, Bitmap>(16));
	
	private BitmapCache() {
	}
	
	public final Bitmap get(String key) {
		Bitmap result = cache.get(key);
		if (result == null) {
			result = BitmapFactory.decodeFile(key);
			// Decoding runs outside the lock so a slow file read doesn't block other callers; the
			// second lookup keeps a bitmap stored by a racing thread, so both callers get the same
			// instance.
			synchronized (cache) {
				Bitmap value = cache.get(key);
				if (value == null) {
					cache.put(key, result);
				} else {
					result = value;
				}
			}
		}
		return result;
	}
}
