/*
 * Handles a tap on a video's play button. A video stored locally opens in the attachment viewer,
 * with its path and thumbnail handed over through static fields set before the activity starts.
 * Otherwise a confirmation dialog offers to download it, and OK starts the download through
 * VideoDownloadDialogListener.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.messaging.AttachmentViewer;

final class VideoClickListener implements View.OnClickListener {
    final ChatItemHolder holder;
    private MessageAttachment attachment;
    /**
     * ChatItemHolder passes the same attachment as both attachment and video.
     */
    private MessageAttachment video;

    VideoClickListener(ChatItemHolder holder, MessageAttachment attachment, MessageAttachment video) {
        this.holder = holder;
        this.attachment = attachment;
        this.video = video;

    }

    @Override
    public final void onClick(View v) {
        if (attachment.isStoredLocally()) {
            Intent intent = new Intent(holder.activity, AttachmentViewer.class);
            AttachmentViewer.videoPath = video.getFileName();
            AttachmentViewer.videoThumbnail = video.getThumbnail();
            holder.activity.startActivity(intent);
        } else {
            AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(holder.activity);
            String message = "Download Video ?";
            // check for network

            XmppService xmppService = ElderixApplication.getXmppService();
            // Without a service the dialog shows only the plain question.
            if (xmppService != null) {
                switch (xmppService.getUniverse().getNetworkType()) {
                    // Only network type 0, with the download-over-wifi setting on, adds the data
                    // charges warning; types 1, 9 and any others leave the message as it is.
                    case 0:
                        if (AppSettings.instance.isSmsDownloadWifi()) {
                            message += " Your current connetivity is on mobile data. Data charges might apply";
                        }
                        break;
                    case 1:
                    case 9:
                        break;
                    default:
                        break;
                }
            }
            builder.setMessage(message);
            // Cancel only closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new VideoDownloadDialogListener(this));
            builder.show();
        }

    }
}
