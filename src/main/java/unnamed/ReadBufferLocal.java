/*
 * Gives each thread its own BufferPool, created on its first get.
 */
package unnamed;

final class ReadBufferLocal extends ThreadLocal {
	@Override
	protected final Object initialValue() {
		return new BufferPool();
	}
}
