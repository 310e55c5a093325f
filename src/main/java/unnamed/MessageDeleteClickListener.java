/*
 * When the row's delete button is pressed, deletes the thread's last message through the sync
 * manager. It then clears the adapter's selection, collapses the row and tells the adapter's
 * delete listener.
 */
package unnamed;

import android.view.View;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

final class MessageDeleteClickListener implements View.OnClickListener {
    private MessageLongClickListener listener;

    MessageDeleteClickListener(MessageLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        XmppService xmppService = ElderixApplication.getXmppService();
        SmsSyncManager smsSyncManager = null;
        if (xmppService != null) {
            smsSyncManager = xmppService.getSipWorld().host.getService(SmsSyncManager.class);
        }
        // Without a running service or a sync manager the click does nothing, and the row stays
        // expanded.
        if (smsSyncManager != null) {
            // The last message must be a ChatMessage; its id selects the stored message to delete.
            ChatMessage chatMessage = (ChatMessage) listener.thread.getLastMessage();
            smsSyncManager.deleteMessageById(chatMessage.getMessageId());

            listener.chatAdapter.selectedPosition = -1;
            listener.holder.deleteButton.setVisibility(View.GONE);
            listener.holder.messagesContainer
                    .setLayoutParams(listener.wrapParams);
            listener.adapter.deleteListener.onMessageDelete(chatMessage);
        }
    }
}
