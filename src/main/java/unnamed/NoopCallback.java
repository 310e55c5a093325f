/*
 * Placeholder waiter whose only role is to keep LocationCache.waiters non-empty while a lookup
 * runs; it ignores the result.
 */
package unnamed;

final class NoopCallback implements ResultHandler {
    @Override
    public final void accept(Object value) {
    }
}
