package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * DTMF RTP sender used in native audio conversation
 */
public class DtmfSender {
    private static final Logger log = LoggerFactory.getLogger(DtmfSender.class);
    /**
     * Holds up to 512 pending digits; offer silently drops digits once the queue is full.
     */
    private final BlockingQueue<Integer> digitQueue = new ArrayBlockingQueue<Integer>(512);
    private int dtmfDigit;
    private int toneFrames;
    /**
     * Initial gap frames delay the first digit by this many frames.
     */
    private int gapFrames = AppSettings.instance.getListenInDelay();
    private int eventTimestamp;
    private int duration;
    protected final Codec codec;
    private Codec payloadCodec;
    protected CallListener sink;
    protected final int ssrc; // Synchronize Source Identifier for RTP packet headers
    protected int timestamp;
    protected char sequence;
    protected final int frameSize;
    /**
     * Create a media up stream
     * @param codec the audio codec to stream
     * @param payloadCodec dtmf codec
     * @param callListener the audio listener that will receive the data
     */
    protected DtmfSender(final Codec codec, Codec payloadCodec, final CallListener callListener) {
        this.codec = codec;
        this.payloadCodec = payloadCodec;
        this.sink = callListener;
        Random random = new Random();
        this.ssrc = random.nextInt();
        this.timestamp = random.nextInt();
        this.sequence = (char) random.nextInt();
        // Samples per packet: 8000 Hz times 20 ms divided by 1000 gives 160.
        this.frameSize = (codec.getClockRate() * codec.getPacketTime()) / 1000;
    }

    public final void enqueueDigit(int digit) {
        if (payloadCodec == null) {
            log.warn("NO DTMF CODEC");
            return;
        }
        digitQueue.offer(digit);
    }

    /**
     * Returns true when this frame carried a DTMF packet and the audio frame should be skipped.
     */
    protected final boolean pollFrame() {
        final int toneFrames = this.toneFrames;
        if (toneFrames > 0) {
            --this.toneFrames;
            emitEvent(false);
            return true;
        }
        if (this.gapFrames > 0) {
            --this.gapFrames;
            return false;
        }

        final Integer digit = digitQueue.poll();
        if (digit == null) {
            return false;
        }

        this.dtmfDigit = digit;
        // Digit 20 is not sent as a tone; it inserts a 90-frame pause.
        if (this.dtmfDigit == 20) {
            this.gapFrames = 90;
            this.toneFrames = 0;
            return false;
        }
        log.info("Starting to send DTMF digit");
        this.gapFrames = 5;
        // A 12-frame tone followed by a 5-frame gap; the event timestamp stays fixed for the whole
        // tone.
        this.toneFrames = 12;
        this.eventTimestamp = timestamp + frameSize;
        this.duration = 0;

        emitEvent(true);
        return true;
    }

    /**
     * Builds a DTMF event payload (digit, end flag and volume, big-endian duration) and sends it;
     * the end packet is sent three times.
     */
    private void emitEvent(boolean firstPacket) {
        duration += this.frameSize;
        final byte[] eventDuration = {(byte) dtmfDigit, 0, (byte) ((duration >> 8) & 0xff), (byte) (duration & 0xff)};
        // Frames 12 to 5 send ongoing packets, frame 4 sends the end packet three times, and
        // frames 3 to 1 send nothing.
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
        if (sink != null) {
            Packet inPacket = new Packet(payloadCodec.getPayloadType(), eventDuration);
            inPacket.setSsrc(ssrc);
            inPacket.setSequence(sequence++);
            inPacket.setTimestamp(eventTimestamp);
            inPacket.setMarker(firstPacket); //by definition
            sink.sendData(inPacket.buffer);
        }
        // The timestamp advances even with no sink, so timing stays consistent.
        timestamp += this.frameSize;
    }
}
