/*
 * Frees each notification player once it finishes, so playNotification keeps no reference to it.
 */
package unnamed;

import android.media.MediaPlayer;

final class CompletionReleaser implements MediaPlayer.OnCompletionListener {
  CompletionReleaser() {
    super();
  }

  @Override
  public final void onCompletion(MediaPlayer player) {
    player.release();
  }
}
