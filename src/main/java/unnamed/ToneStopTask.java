/*
 * Timer task that stops the tone DialtonePlayer started, under the player's lock so it can't
 * interleave with release in stop.
 */
package unnamed;

import java.util.TimerTask;

final class ToneStopTask extends TimerTask {
	private DialtonePlayer owner;

	ToneStopTask(DialtonePlayer owner){
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		synchronized(owner.lock){
			// Once stop has run the generator is null, so a task that runs late does nothing.
			if (owner.toneGenerator != null){
				owner.toneGenerator.stopTone();
			}
		}
	}
}
