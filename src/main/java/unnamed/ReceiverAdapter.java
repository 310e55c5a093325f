/*
 * Wraps one CallListener; CandidateListener sets it as a nominated port's receiver.
 */
package unnamed;

public final class ReceiverAdapter {
    public final CallListener listener;

    public ReceiverAdapter(CallListener listener) {
        this.listener = listener;
    }
}
