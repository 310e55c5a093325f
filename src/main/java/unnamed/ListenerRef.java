/*
 * Wraps one CallListener; CallListener hands one to its IceAgent.
 */
package unnamed;

final class ListenerRef {
    final CallListener listener;

    ListenerRef(CallListener listener) {
        this.listener = listener;
    }
}
