/*
 * Captures 16-bit mono PCM from an AudioRecord on its own thread, passes each full frame through
 * echo cancellation, optional preprocessing and gain, then encodes it and sends it as an RTP
 * packet to the call listener. Queued DTMF digits take over frame slots: while a digit or the gap
 * after it is under way, captured audio is dropped instead of encoded. Audio and DTMF packets
 * share the ssrc, sequence and timestamp fields, so both follow one numbering. Call setAec before
 * start. stop only sets a callback that the capture thread polls, and the thread itself releases
 * the recorder and runs that callback.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.elderix.intandroid.xmpp.block.call.media.codec.AecJni;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Very long story. In a nutshell this class is a media transmitter.
 * It is responsible for recording audio and encoding it with the proper codec
 * before sending it over a network
 */
public final class MicrophoneSender {
    final static Logger log = LoggerFactory.getLogger(MicrophoneSender.class);
    /**
     * Digits waiting to be sent; offer drops a digit silently once 512 are pending.
     */
    private final BlockingQueue<Integer> digitQueue = new ArrayBlockingQueue<Integer>(512);
    private int dtmfDigit;
    /**
     * Frames left in the current DTMF event; set to 12 when a digit starts and counted down once
     * per captured frame.
     */
    private int toneFrames;
    /**
     * Frames to hold back before the next digit; the first value comes from the listen-in delay
     * setting, and while it is above zero neither digits nor audio are sent.
     */
    private int gapFrames = AppSettings.instance.getListenInDelay();
    /**
     * RTP timestamp shared by every packet of one DTMF event, fixed when the digit starts.
     */
    private int eventTimestamp;
    /**
     * Event duration in samples, grown by one frame on each emitEvent call, whether a packet is
     * sent or not.
     */
    private int duration;
    private final AudioCodec encoder;
    private final Codec codec;
    private final Thread thread;
    private final int ssrc; // Synchronize Source Identifier for RTP packet headers
    private final CallListener sink;
    private int timestamp;
    /**
     * 16-bit RTP sequence number; as a char it wraps from 65535 back to 0 on increment.
     */
    private char sequence;
    /**
     * Non-null means stop was requested; the capture loop tests it on every pass and runs it once
     * from its finally block.
     */
    private transient Runnable onStop;
    AudioPreprocessor filter;
    private AecJni aec;

    /**
     * False when the mic gain setting is 0, which skips the per-sample scaling loop.
     */
    private final boolean useGain;
    private final float gain;
    private CallContext session;

    /**
     * Create a media up stream
     * @param encoder anAudioCodec to stream
     * @param codec   dtmf codec
     * @param sink    the audio listener that will receive the data
     */
    public MicrophoneSender(final CallContext session, final AudioCodec encoder, final Codec codec, final CallListener sink) {
        this.session = session;
        this.encoder = encoder;
        this.sink = sink;
        this.codec = codec;

        // The thread only runs captureAndSend; any exception ends capture and is logged, not
        // rethrown.
        this.thread = new Thread(new Runnable() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                log.info("Media Tx thread started");
                try {
                    captureAndSend();
                } catch (Exception e) {
                    log.warn("An error occurred in media Tx thread", e);
                }
                log.info("Media Tx thread terminated");
            }
        }, "MediaTx");
        thread.setPriority(Thread.MAX_PRIORITY);

        // Random initial ssrc, timestamp and sequence, so each sender starts its RTP numbering at
        // a random point.
        this.ssrc = AddressUtil.randomInt();
        this.timestamp = AddressUtil.randomInt();
        this.sequence = (char) AddressUtil.randomBelow(65535);
        // A gain of 0 means no change; any other value is converted once here with
        // AppSettings.dbToLinear and applied per sample in the loop.
        final float micGain = AppSettings.instance.getMicGain();
        if (micGain == 0) {
            useGain = false;
            gain = 1f;
        } else {
            useGain = true;
            gain = AppSettings.dbToLinear(micGain);
        }
    }

    public final void start() {
        thread.start();
    }

    /**
     * Does not block. The wrapper closes and clears the preprocessor before it calls the given
     * callback. The wrapper is non-null even when onStop is null, so the loop still ends. The
     * thread notices it only after the current read returns.
     */
    public final void stop(final Runnable onStop) {
        log.error("MediaUpStream.stop(final Runnable onStop)");
        this.onStop = new Runnable() {
            public void run() {
                if (filter != null) {
                    filter.close2();
                    filter = null;
                }
                if (onStop != null) onStop.run();
            }
        };
    }

    /**
     * Without a DTMF codec, digits are only logged and dropped; otherwise they wait until the
     * capture loop has a free frame.
     */
    public final void enqueueDigit(int digit) {
        if (codec == null) {
            log.warn("NO DTMF CODEC");
            return;
        }
        digitQueue.offer(digit);
    }

    /**
     * Starts capture for the call as soon as upstream is created and started
     *
     */
    final void captureAndSend() {
        // Stored in the field so the stop wrapper can close it.
        filter = encoder.createPreprocessor();

        int sampleRate = encoder.settings.getClockRate();
        // Every AudioRecord below uses this size, at least two frames of 16-bit samples.
        final int bufSize = bufferSize(sampleRate);

        int SAMPLES_IN_PACKET = encoder.frameSize;
        AudioRecord rec = null;
        // Sources are tried in this order: VOICE_COMMUNICATION (only with hardware AEC on), MIC
        // (unless AppFlags blocks it), DEFAULT, then CAMCORDER. Each one that fails is released
        // before the next is tried.
        if (AppSettings.instance.isHardwareAecActive()) {
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                rec.release();
                log.warn("Device does not support AudioSource.VOICE_COMMUNICATIONS mode for microphone");
                rec = null;
            }
        }
        if (rec == null && ! AppFlags.micSourceBlocked) {
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                rec.release();
                log.warn("Device does not support AudioSource.MIC mode for microphone");
                rec = null;
            }
        }
        if (rec == null) {
            rec = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                rec.release();
                log.warn("Device does not support AudioSource.DEFAULT mode for microphone");
                rec = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                    rec.release();
                    log.warn("Device does not support AudioSource.CAMCORDER mode for microphone");
                    rec = null;
                }
            }
        }

        // This return comes before the try block, so neither the finally cleanup nor a stop
        // callback runs on this path.
        if (rec == null) {
            log.error("Device has no way to record audio!!!");
            session.stopNotification();
            return;
        }

        log.info("Will use {} audio source", rec.getAudioSource());

        rec.startRecording();

        // Preprocessor, call state and echo canceller are read once here, so setAec must happen
        // before this point to take effect.
        final AudioPreprocessor preprocessor = this.filter;
        final CallState mediaState = session.getSettings();
        final AecJni aec = this.aec;

        final short buffer[] = new short[SAMPLES_IN_PACKET];
        // Encoded output is limited to 1400 bytes, and the same Packet object is reused for every
        // audio packet.
        final byte[] encodedData = new byte[1400];
        final Packet outPacket = new Packet(encoder.payloadType, encodedData);

        try {
            int pos = 0;
            int packets = 0;
            while (onStop == null) {
                // A read may return fewer samples than asked; pos adds them up until a whole frame
                // of SAMPLES_IN_PACKET is filled.
                int len = rec.read(buffer, pos, buffer.length - pos);
                // Checked again because read can block for a while after stop is called.
                if (onStop != null) {
                    break;
                }
                if (len >= 0) {
                    pos += len;
                } else {
                    // a negative result is an error code of AudioRecord.read
                    switch (len) {
                        // These two errors end capture; the return still passes through finally,
                        // which releases the recorder and runs the stop callback. Other negative
                        // codes are ignored and reading goes on.
                        case AudioRecord.ERROR_INVALID_OPERATION:
                            log.warn("Received invalid operation in audio record");
                            return;
                        case AudioRecord.ERROR_BAD_VALUE:
                            log.warn("Received bad value in audio record");
                            return;
                        default:
                    }
                }
                // Only a full frame moves on; resetting pos first makes the next read start a new
                // frame.
                if (pos == buffer.length) {
                    pos = 0;
                    try {
                        // The echo canceller sees every frame, even those dropped later because no
                        // remote is selected or DTMF is being sent.
                        aec.processCapture(buffer);
                    } catch (InterruptedException ignored) {
                        // thread was interrupted in the interim - cancelSync
                        break;
                    }
                    // Without a selected remote the frame is discarded and no counter advances.
                    if (! sink.hasSelectedRemote()) continue;

                    // Timeline for one digit: the start frame sends one packet; toneFrames 11 down
                    // to 5 send one packet each; at 4 the end packet goes out three times; 3 down
                    // to 0 send nothing. That makes 13 frames without audio, then 5 gap frames
                    // also without audio.
                    if (toneFrames > 0) {
                        --toneFrames;
                        emitEvent(false);
                        continue;
                    }
                    // The gap after a digit, and the initial listen-in delay, also suppress audio
                    // frames.
                    if (gapFrames > 0) {
                        --gapFrames;
                        continue;
                    }

                    final Integer digit = digitQueue.poll();
                    if (digit != null) {
                        dtmfDigit = digit;
                        // A value of 20 is not sent as an event; it only starts a 90-frame gap.
                        if (dtmfDigit == 20) {
                            gapFrames = 90;
                            toneFrames = 0;
                            continue;
                        }
                        log.info("Starting to send DTMF digit");
                        gapFrames = 5;
                        toneFrames = 12;
                        // Every packet of this event carries this timestamp, one frame past the
                        // current one.
                        eventTimestamp = timestamp + encoder.frameSize;
                        duration = 0;

                        emitEvent(true);
                        continue;
                    }

                    // Muted or held calls send encoded zeros rather than nothing, so packets keep
                    // flowing; the preprocessor is skipped for them.
                    if (mediaState.isMuted() || mediaState.isOnHold()) {
                        Arrays.fill(buffer, (short) 0);
                    } else {
                        if (preprocessor != null) preprocessor.process2(buffer);
                    }

                    // Scaled samples are clamped to the 16-bit range: 20000 with gain 2.0 gives
                    // 40000, which is stored as 32767.
                    if (useGain) {
                        final float gain = this.gain;
                        float s;
                        for (int idx = 0; idx < SAMPLES_IN_PACKET; ++idx) {
                            s = buffer[idx] * gain;
                            if (s > 32767) buffer[idx] = 32767;
                            else if (s < -32768) buffer[idx] = -32768;
                            else buffer[idx] = (short) s;
                        }
                    }

                    // A size of zero or less sends nothing and leaves sequence and timestamp
                    // unchanged.
                    final int encodedDataSize = encoder.encode2(buffer, encodedData);
                    if (encodedDataSize <= 0) {
                        log.debug("no RTP to send");
                        continue;
                    }
                    ++packets;
                    // True at 255, 511, 767 and so on, so one trace line is logged per 256
                    // packets.
                    if ((packets & 0xff) == 0xff) {
                        log.trace("sent @{}", packets);
                    }

                    outPacket.setSsrc(ssrc);
                    outPacket.setSequence(sequence++);
                    timestamp += SAMPLES_IN_PACKET;    //assuming this is in samples and not some other value
                    outPacket.setTimestamp(timestamp);
                    outPacket.setPayload(encodedData, encodedDataSize);
                    sink.sendData(outPacket.buffer);
                    continue;
                }
            }
        } finally {
            try {
                rec.release();
            } catch (Exception e) {
            }
            // Cleared before it runs, so this block runs the callback at most once.
            final Runnable onStop = this.onStop;
            this.onStop = null;
            if (onStop != null) onStop.run();
        }
    }

    /**
     * Returns the larger of the platform minimum and frameSize*2*2 bytes. With a 160-sample frame
     * that is 640 bytes, two frames of 2-byte samples.
     */
    private int bufferSize(int sampleRate) {
        final int minBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final int bufSize = Math.max(minBufSize, encoder.frameSize * 2 * 2);
        log.debug("{} is min buffer size, actual buffer size is {}", minBufSize, bufSize);
        return bufSize;
    }

    /**
     *
     * @return The number of shorts the buffer would hold
     */
    public final int frameSamples() {
        // Divided by 2 because the byte size holds 16-bit samples, so 640 bytes gives 320.
        return bufferSize(encoder.settings.getClockRate()) / 2;
    }

    /**
     * Builds a DTMF event payload (digit, end flag and volume, big-endian duration) and sends it;
     * the end packet is sent three times.
     */
    private void emitEvent(boolean firstPacket) {
        // Grows on every call, including the silent tail calls. With a 160-sample frame the end
        // packet reports 9 * 160 = 1440.
        duration += encoder.frameSize;
        final byte[] eventDuration = {(byte) dtmfDigit, 0, (byte) ((duration >> 8) & 0xff), (byte) (duration & 0xff)};
        // Above 4 sends an ongoing packet, exactly 4 sends the end packet, and below 4 sends
        // nothing.
        if (toneFrames > 4) {
            eventDuration[1] = 10; // volume = 10, not the end
            sendPacket(eventDuration, firstPacket);
        } else if (toneFrames > 3) {
            eventDuration[1] = -118; // volume = 10 & end bit set: 1000 1010 (-118 & 0xff) = 138
            sendPacket(eventDuration, false);
            sendPacket(eventDuration, false);
            sendPacket(eventDuration, false);
        }
    }

    private void sendPacket(byte[] eventDuration, boolean firstPacket) {
        // A new Packet for each DTMF packet, typed with the DTMF codec's payload type rather than
        // the audio encoder's.
        Packet inPacket = new Packet(codec.getPayloadType(), eventDuration);
        inPacket.setSsrc(ssrc);
        inPacket.setSequence(sequence++);
        inPacket.setTimestamp(eventTimestamp);
        inPacket.setMarker(firstPacket); //by definition
        sink.sendData(inPacket.buffer);
        // Each DTMF packet sent, including each end copy, moves the shared timestamp one frame
        // forward, while the packet itself carries eventTimestamp.
        timestamp += encoder.frameSize;
    }

    /**
     * Must be set before start, because captureAndSend reads it once and calls processCapture on
     * every frame.
     */
    public final void setAec(AecJni aec) {
        this.aec = aec;
    }
}
