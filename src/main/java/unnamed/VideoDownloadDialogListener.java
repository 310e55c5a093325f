/*
 * Starts the video download once the user confirms. The thread's listener is first registered on
 * the last message for "attchng" events, then a MediaCache fetch runs VideoDownloadedRunnable when
 * it finishes.
 */
package unnamed;

import android.content.DialogInterface;

final class VideoDownloadDialogListener implements DialogInterface.OnClickListener {
    final VideoClickListener click;

    VideoDownloadDialogListener(VideoClickListener click) {
        this.click = click;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        click.holder.message.getLastMessage().addListener("attchng", click.holder.message.getListener());
        final MediaCache mediaCache = new MediaCache(click.holder.message.getLastMessage(), true);
        mediaCache.fetch(new VideoDownloadedRunnable(this));
    }
}
