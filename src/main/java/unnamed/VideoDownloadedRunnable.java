/*
 * Runs when MediaCache finishes fetching the video and saves the holder's last message through the
 * sync manager; without a running service nothing is saved.
 */
package unnamed;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

final class VideoDownloadedRunnable implements Runnable {
    private VideoDownloadDialogListener listener;

    VideoDownloadedRunnable(VideoDownloadDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        XmppService xmppService = ElderixApplication.getXmppService();
        if (xmppService != null) {
            ChatItemHolder.log.error("save message after download");
            xmppService.getSipWorld().host.getService(SmsSyncManager.class).saveMessage(listener.click.holder.message.getLastMessage());
        }
    }
}
