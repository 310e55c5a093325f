/*
 * Like ReadBufferLocal: each thread lazily gets its own separate BufferPool.
 */
package unnamed;

final class WriteBufferLocal extends ThreadLocal {
	@Override
	protected final Object initialValue() {
		return new BufferPool();
	}
}
