/*
 * Expands a long-pressed row to full width, wires up its delete button and makes it the adapter's
 * selected row.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

final class MessageLongClickListener implements View.OnLongClickListener {
    final ChatAdapter adapter;
    final ChatItemHolder holder;
    private LinearLayout.LayoutParams matchParams;
    final MessageThread thread;
    final ChatAdapter chatAdapter;
    final LinearLayout.LayoutParams wrapParams;
    private int position;

    /**
     * adapter and chatAdapter are the same ChatAdapter when built by getView, and the two
     * parameter sets are the ones getView built for this row.
     */
    MessageLongClickListener(ChatAdapter adapter, ChatItemHolder holder, LinearLayout.LayoutParams matchParams, MessageThread thread, ChatAdapter chatAdapter, LinearLayout.LayoutParams wrapParams, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.matchParams = matchParams;
        this.thread = thread;
        this.chatAdapter = chatAdapter;
        this.wrapParams = wrapParams;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View v) {
        holder.messagesContainer.setLayoutParams(matchParams);
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.deleteButton
                .setOnClickListener(new MessageDeleteClickListener(this));
        chatAdapter.selectedPosition = position;
        // Rebinding the list collapses any other expanded row, since getView expands only
        // selectedPosition.
        adapter.notifyDataSetChanged();

        // Returning false leaves the long press unconsumed, so other long-click handling can still
        // run.
        return false;
    }
}
