/*
 * Redraws the row of the holder reached through the listener; ChatItemListener posts it to the UI
 * thread.
 */
package unnamed;

final class HolderRefreshRunnable implements Runnable {
    private ChatItemListener listener;

    HolderRefreshRunnable(ChatItemListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.holder.updateView();
    }
}
