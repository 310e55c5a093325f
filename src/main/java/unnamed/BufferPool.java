package unnamed;

/**
 * A thread's own TLS read or write buffers; ReadBufferLocal and WriteBufferLocal make one per
 * thread.
 */
final class BufferPool {
}
