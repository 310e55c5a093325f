/*
 * Marks the holder's Flags as preparing, then configures its shared media player for one
 * non-looping playback and starts asynchronous preparation, with Flags receiving the prepared
 * callback.
 */
package unnamed;

public final class AudioPreparer implements Runnable {
	final PlayerHolder holder;

	public AudioPreparer(PlayerHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void run() {
		holder.flags.preparing = true;
		holder.flags.runWithMessage("Preparing audio to play", new Runnable() {
			@Override
			public void run() {
				holder.flags.preparing = false;
			}
		});
		Flags.getPlayer(holder.flags).setLooping(false);
		Flags.getPlayer(holder.flags).setOnPreparedListener(holder.flags);
		// The stream type comes from the current in-call audio route and must be set before
		// prepareAsync.
		Flags.getPlayer(holder.flags).setAudioStreamType(InCallAudioManager.INSTANCE.audioRoute.streamType);
		Flags.getPlayer(holder.flags).prepareAsync();
	}
}
