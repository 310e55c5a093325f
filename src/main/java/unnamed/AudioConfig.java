/*
 * Reads the device's native output sample rate and frames per buffer from AudioManager and returns
 * them as an immutable pair. detect() starts from 8000 Hz and 160 frames, and replaces them only
 * when both properties are reported and parse. Any failure resets both values to those defaults.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;

public final class AudioConfig {
    public final int sampleRate;
    public final int bufferSize;

    public AudioConfig(int sampleRate, int bufferSize){
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
    }

    /**
     * If the rate parses but the buffer size throws, the catch also resets the rate. So a caller
     * never gets a device rate paired with the default buffer size.
     */
    public final static AudioConfig detect() {
        int audioSampleRate = 8000;
        int bufferSize = 0xa0;

        try {
            Context applicationContext = ElderixApplication.getAppContext();
            if (applicationContext != null) {
                AudioManager audioManager =
                        (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
                String propertyValue;
                if (audioManager != null) {
                    propertyValue = audioManager.getProperty("android.media.property.OUTPUT_SAMPLE_RATE");
                    String propertyValue2 = audioManager.getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER");
                    if (propertyValue != null && propertyValue2 != null) {
                        NativeAudio.getLog();
                        audioSampleRate = Integer.parseInt(propertyValue);
                        bufferSize = Integer.parseInt(propertyValue2);
                    }
                }
            }
        } catch (Throwable exp) {
            NativeAudio.getLog()
                    .error("Cannot get  PROPERTY_OUTPUT_SAMPLE_RATE and  PROPERTY_OUTPUT_FRAMES_PER_BUFFER {}", exp);
            audioSampleRate = 8000;
            bufferSize = 0xa0;
        }
        return new AudioConfig(audioSampleRate, bufferSize);
    }
}
