package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Fast method to keep pool of re-usable objects.
 *
 * @param <T> the type of pooled objects
 */
public final class ObjectPool<T> {
	/**
	 * Fixed capacity of 1024 slots; the array is created as Object[] so it must not be exposed as
	 * a real T[].
	 */
	public final AtomicLong counter = new AtomicLong();
	public final Class<T> type;
	public final T[] items;

	public ObjectPool(Class<T> type) {
		this.type = type;
		this.items = (T[]) new Object[1024];
	}
}
