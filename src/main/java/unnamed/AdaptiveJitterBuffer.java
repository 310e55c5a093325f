/*
 * Reorders incoming packets that carry an ssrc, a 16-bit sequence number and a payload type into a
 * 32-slot ring, and hands them out one per fetch to a BufferStateListener, each tagged low,
 * normal, high or underrun by fill level. push runs on the network side: it filters by the ssrc
 * lock, then swaps the packet into its slot. fetch runs on the playback side and swaps the oldest
 * slot out. No Packet is allocated after construction; each one lives in exactly one of the slots,
 * incoming or outgoing, and moves only by swapping. start must run before fetch, since fetch calls
 * the listener that start sets.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class AdaptiveJitterBuffer extends StatsReporter {

    // fields
    private final JitterBufferMode config;

    /**
     * Thirty-two slots, so a sequence number masked with & 31 picks its slot; char sequence
     * arithmetic wraps at 65536, which 32 divides, so the mapping stays consistent across the
     * wrap.
     */
    private final AtomicReferenceArray<Packet> slots;
    /**
     * readSeq is the next sequence fetch plays and writeSeq is one past the highest stored; both
     * are 16-bit and wrap.
     */
    private char readSeq = 0;
    private char writeSeq = 0;
    private BufferStateListener listener;
    private boolean flushRequested;
    private boolean playing;
    private boolean buffering;
    private Packet incoming;
    private Packet outgoing;
    /**
     * Counts consecutive out-of-range packets; any in-range packet resets it to 0.
     */
    private int lateCount;
    private char outSeq;
    private boolean justStarted;

    public AdaptiveJitterBuffer(JitterBufferMode config) {
        this.config = config;
        this.slots = new AtomicReferenceArray<Packet>(32);
        for (int i = 0; i < 32; ++i) {
            slots.set(i, createPacket());
        }
        this.incoming = createPacket();
        this.outgoing = createPacket();
    }

    // Private
    private int occupancy() {
        // Span of stored sequences modulo 32, e.g. readSeq 65534 and writeSeq 2 give (2 - 65534) &
        // 31 = 4. A span of 32 would read as 0, but push keeps the span at most 30.
        return (writeSeq - readSeq) & 31;
    }

    // Public
    public final void push(ByteBuffer buffer) {
        // initial checks
        boolean isAcceptablePacket = (buffer.remaining() <= 512) && Packet.validate(buffer);
        // Buffers over 512 bytes are rejected because every slot Packet wraps a 512-byte buffer.
        if (!isAcceptablePacket) {
            stats.bufferPushInvalid += 1L;
        } else {
            incoming.load(buffer);
            // until an ssrc is locked every valid packet is accepted, and a run of packets with
            // the same ssrc locks it; once locked, packets with another ssrc are dropped until
            // the 4th one in a row makes its ssrc the locked one
            if (incoming.isValid()) {
                // Example while locked: threshold 4 drops mismatches at 3, 2 and 1, and the fourth
                // mismatch, reaching 0, locks the new ssrc.
                final int ssrc = incoming.getSsrc();
                if (enabled) {
                    if (level == ssrc) {
                        threshold = 4;
                    } else if (--threshold > 0) {
                        LOG.info("Non matching SSCR {}, expected {} for {}. Will drop packet.", ssrc, level, label);
                        isAcceptablePacket = false;
                    } else {
                        enabled = true;
                        level = ssrc;
                        threshold = 4;
                    }
                } else {
                    // While unlocked, a new ssrc resets threshold to 4, and the fourth following
                    // packet with that ssrc takes it through 3, 2, 1 to 0 and locks it.
                    if (level == ssrc) {
                        if (--threshold <= 0) {
                            enabled = true;
                        }
                    } else {
                        level = ssrc;
                        threshold = 4;
                    }
                }
            } else {
                isAcceptablePacket = false;
            }
            if (!isAcceptablePacket) {
                stats.bufferPushInvalid += 1L;
            } else {
                if (flushRequested) {
                    // packets are ignored until fetch() has done the requested flush
                    return;
                }
                // add to the jitter buffer
                final char seq = incoming.getSequence();
                final int size = occupancy();
                // An empty buffer restarts the window at this packet's sequence, so after a gap or
                // a flush the first accepted packet sets where playback resumes; the flags end as
                // playing and still buffering until startDepth is reached.
                if (size == 0) {
                    playing = false;
                    buffering = true;
                    readSeq = seq;
                    writeSeq = seq;
                    // Swap instead of copy: the slot's previous Packet becomes the next incoming
                    // buffer.
                    incoming = slots.getAndSet(writeSeq & 31, incoming);
                    writeSeq += 1;
                    buffering = true;
                    playing = true;
                } else {
                    // Unsigned distance from the play position; a late packet wraps to a large
                    // value, e.g. readSeq 100 and seq 98 give 65534 and fall outside. The window
                    // is the smaller of maxReorder and 30.
                    final char diff = (char) (seq - readSeq);
                    final boolean isSeqInRange = (diff < config.maxReorder) && (diff < 30);
                    if (!isSeqInRange) {
                        // Out-of-range packets are never stored. With maxReorder 8, the first 8 in
                        // a row are only counted and the 9th requests a flush, which the next
                        // fetch performs.
                        if (lateCount++ < config.maxReorder) {
                            stats.bufferPushOutside += 1L;
                        } else {
                            flushRequested = true;
                        }
                    } else {
                        lateCount = 0;
                        // A duplicate sequence replaces the packet already in that slot.
                        incoming = slots.getAndSet(seq & 31, incoming);
                        // update sequence range
                        if (diff >= (char) (writeSeq - readSeq)) {
                            writeSeq = (char) (seq + 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Arms a new stream: the ssrc lock is released and fetch returns false until the first
     * accepted push.
     */
    public final void start(BufferStateListener listener, String label) {
        this.listener = listener;
        this.threshold = 4;
        this.enabled = false;
        this.label = label;
        this.lateCount = 0;
        this.buffering = true;
        this.justStarted = true;
        this.flushRequested = false;
        this.playing = false;
    }

    @Override
    public final synchronized void reset() {
        super.reset();
        buffering = false;
        flushRequested = true;
        playing = false;
    }

    public final boolean fetch() {
        final boolean result;
        // Flush: every stored packet is swapped out and discarded, leaving readSeq equal to
        // writeSeq, so the next accepted push restarts the window; playing stays false until then.
        if (flushRequested) {
            this.playing = false;
            while (occupancy() > 0) {
                outgoing.clear();
                outgoing = slots.getAndSet(readSeq & 31, outgoing);
                readSeq += 1;
            }
            outgoing.clear();
            outSeq += 1;
            listener.onBufferState(BufferState.BUFFER_UNDERRUN, outgoing);
            flushRequested = false;
            result = true;
        } else if (!playing) {
            result = false;
        } else {
            final int pos = occupancy();
            if (pos == 0) {
                // Empty while still buffering: nothing is delivered and the caller supplies
                // silence; once playing, a cleared packet is reported as an underrun instead.
                if (buffering) {
                    result = false;
                } else {
                    stats.bufferPollUnderrun += 1L;
                    outgoing.clear();
                    outSeq += 1;
                    listener.onBufferState(BufferState.BUFFER_UNDERRUN, outgoing);
                    result = true;
                }
            } else {
                if (buffering) {
                    // Playback begins only once startDepth packets are queued; until then every
                    // fetch returns false.
                    if (pos >= config.startDepth) {
                        buffering = false;
                        justStarted = false;
                    } else {
                        return false;
                    }
                }
                final BufferState state;
                // Example with lowWater 2 and highWater 6: 2 queued is LOW, 4 is NORMAL, 7 is
                // HIGH. LOW is tested first, so it wins if the thresholds overlap.
                if (pos <= config.lowWater) {
                    state = BufferState.BUFFER_LOW;
                    stats.bufferPollLow += 1L;
                } else if (pos >= config.highWater) {
                    state = BufferState.BUFFER_HIGH;
                    stats.bufferPollHigh += 1L;
                } else {
                    state = BufferState.NORMAL;
                    stats.bufferPollNormal += 1L;
                }
                // swap!
                outgoing.clear();
                // Clearing before the swap leaves a cleared Packet in the slot being vacated, so a
                // sequence that never arrives later reads as not valid.
                outgoing = slots.getAndSet(readSeq & 31, outgoing);
                readSeq += 1;
                // stats
                if (outgoing.isValid()) {
                    outSeq = (char) outgoing.getSequence();
                    stats.packetsSent += 1L;
                } else {
                    stats.packetsMissingSent += 1L;
                }
                outSeq += 1;
                // The listener receives outgoing itself; the next fetch clears it and swaps it
                // back into a slot, so it must not be kept.
                listener.onBufferState(state, outgoing);
                result = true;
            }
        }
        return result;
    }

    // static methods ---------------------------------------------------------
    private static Packet createPacket() {
        final Packet p = new Packet(ByteBuffer.allocate(512));
        p.clear();
        return p;
    }

    @Override
    public final String toString() {
        return "AJB start pos: " + readSeq + ", length: " + occupancy();
    }

    /**
     * True from start until the buffer first reaches startDepth.
     */
    public final boolean isStarting() {
        return justStarted;
    }

}
