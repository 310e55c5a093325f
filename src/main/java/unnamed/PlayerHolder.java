package unnamed;

import com.elderix.intandroid.ElderixApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Holds the voicemail fragment's player for the pieces around it: VoicemailManager hands it the
 * downloaded message, AudioPreparer prepares the player, and VMMediaControllerNew drives it as a
 * ViewHost (width is the position, height the duration, setVisibility seeks, show and hide start
 * and pause).
 */
public final class PlayerHolder implements ViewHost {
	final Flags flags;

	PlayerHolder(Flags flags) {
		this.flags = flags;
	}

	/**
	 * A download ended with the message's file, or with null and an error. Only the message still
	 * chosen on a showing screen is played.
	 */
	public final void onResult(String id, File file, String error) {
		if (error != null) {
			ElderixApplication.showToast(error, 0);
		} else if (flags.isAdded() && flags.currentItem != null && id.equals(flags.currentItem.id)) {
			try {
				flags.player.reset();
				// the file is private to the app, so the player is handed its descriptor, not its path
				FileInputStream stream = new FileInputStream(file);
				flags.player.setDataSource(stream.getFD());
				stream.close();
				new AudioPreparer(this).run();
			} catch (IOException e) {
				ElderixApplication.showToast("Cannot play voicemail", 0);
			}
		}
	}

	@Override
	public final void setVisibility(int position) {
		flags.player.seekTo(position);
	}

	@Override
	public final boolean isVisible() {
		return flags.player.isPlaying();
	}

	@Override
	public final void show() {
		flags.player.start();
	}

	@Override
	public final void hide() {
		flags.player.pause();
	}

	@Override
	public final int getHeight() {
		return flags.player.getDuration();
	}

	@Override
	public final int getWidth() {
		return flags.player.getCurrentPosition();
	}
}
