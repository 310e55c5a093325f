/*
 * Reacts to any thread update by redrawing the holder's row on the UI thread through
 * HolderRefreshRunnable; the event id and payload are ignored.
 */
package unnamed;

final class ChatItemListener implements BunchListener {
    final ChatItemHolder holder;

    ChatItemListener(ChatItemHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onEvent(String id, ConnectionEvent event) {
        UiThreads.runOnUi(new HolderRefreshRunnable(this), true);
    }
}
