/*
 * Gives keypad feedback: start sets up a tone generator, a timer, the vibrator and a snapshot of
 * the ringer mode; playDigit vibrates and, in normal ringer mode, plays a DTMF tone that a
 * ToneStopTask ends 100 ms later; stop releases the generator and timer. The lock object is shared
 * with ToneStopTask, so starting, stopping and releasing a tone never overlap. start must run
 * before playDigit, which uses the vibrator and timer that start creates.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import java.util.Timer;

public final class DialtonePlayer {
	private final Activity activity;
	
	private final SharedPreferences audio;
	
	
	public int ringerMode;
	private final int stream;
	ToneGenerator toneGenerator = null;
	final Object lock = new Object();
	private Timer timer = null;
	private final boolean usesStreamVolume;
	public Vibrator vibrator = null;
	
	public DialtonePlayer(Activity activity, boolean usesStreamVolume){
		this.activity = activity;
		this.usesStreamVolume = usesStreamVolume;
		// Voice-call stream when usesStreamVolume is set, otherwise the music stream, to which
		// start also points the activity's volume keys.
		this.stream = this.usesStreamVolume ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
		this.audio = activity.getSharedPreferences("audio", Context.MODE_PRIVATE);
	}
	
	public final void start(){
		synchronized (this.lock){
			if (this.timer == null){
				this.timer = new Timer("Dialtone-timer");
			}
			
			if (this.toneGenerator == null){
				try{
					// 80 is the tone volume on ToneGenerator's 0 to 100 scale; if construction
					// throws, the generator stays null and playDigit only vibrates.
					this.toneGenerator = new ToneGenerator(this.stream, 80);
					if (!this.usesStreamVolume){
						this.activity.setVolumeControlStream(this.stream);
					}
				} catch(RuntimeException e){
					this.toneGenerator = null;
				}
			}			
		}
		
		if(this.vibrator == null){
			this.vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		AudioManager am = (AudioManager)activity.getSystemService(Activity.AUDIO_SERVICE);
		// The ringer mode is read only here, so a change the user makes later goes unseen until
		// start runs again.
		this.ringerMode = am.getRingerMode();
	}
	
	public final void stop(){
		synchronized (this.lock) {
			if (this.toneGenerator != null){
				this.toneGenerator.release();
				this.toneGenerator = null;
			}
			
			if (this.timer != null){
				this.timer.cancel();
				this.timer.purge();
				this.timer = null;
			}
		}
	}
	
	public final void playDigit(final int digit, boolean usePrevious) {
		int ringerMode = 0;
		if (usePrevious){
			// With usePrevious the mode comes from "savedRingerMode" in the "audio" preferences,
			// defaulting to normal when absent.
			ringerMode = audio.getInt("savedRingerMode", AudioManager.RINGER_MODE_NORMAL);
		} else{
			ringerMode = this.ringerMode;
		}
		
		switch (ringerMode) {
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			vibrator.vibrate(50);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			this.vibrator.vibrate(50);
			synchronized (this.lock) {
				if (this.toneGenerator == null) {
					return;
				}
				// DTMF constants run on from TONE_DTMF_0, so digit 10 gives TONE_DTMF_S and 11
				// gives TONE_DTMF_P; higher digits play no tone but still schedule the stop task.
				if (digit <= 11){
					this.toneGenerator.startTone(ToneGenerator.TONE_DTMF_0 + digit);
				}
				
				this.timer.schedule(new ToneStopTask(this), 100);
			}
			break;
		}
	}
}
