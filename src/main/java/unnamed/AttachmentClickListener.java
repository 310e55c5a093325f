/*
 * Opens the attachment viewer for an image attachment when its picture is tapped.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.elderix.intandroid.ui.messaging.AttachmentViewer;

final class AttachmentClickListener implements View.OnClickListener {
    private ChatItemHolder holder;
    private MessageAttachment attachment;

    AttachmentClickListener(ChatItemHolder holder, MessageAttachment attachment) {
        this.holder = holder;
        this.attachment = attachment;
    }

    @Override
    public final void onClick(View arg0) {
        Intent intent = new Intent(holder.activity, AttachmentViewer.class);
        // The bitmap goes through a static field, not the intent, and must be set before the
        // activity starts so that the viewer can read it.
        AttachmentViewer.pendingImage = attachment.getImage();
        holder.activity.startActivity(intent);

    }
}
