package unnamed;

/**
 * Redraws the holder with whatever message it is bound to when the runnable runs.
 */
final class RefreshRunnable implements Runnable {
    private ChatItemListener listener;

    RefreshRunnable(ChatItemListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.holder.updateView();
    }
}
