package unnamed;

import java.nio.ByteBuffer;

/**
 * One RTP packet (RFC 3550) in a byte buffer: the 12-byte fixed header, the CSRC list and an
 * optional header extension, then the payload. The buffer runs from 0 to the end of the payload;
 * received padding is cut off by load.
 */
public final class Packet {
    private static final int HEADER = 12;
    public final ByteBuffer buffer;
    private boolean valid;

    /**
     * Wraps a receive buffer; the packet is invalid until load fills it.
     */
    public Packet(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Builds an outgoing packet of version 2 with the given payload type, room for payloads as long
     * as the given one, and that payload in place.
     */
    public Packet(byte payloadType, byte[] payload) {
        this.buffer = ByteBuffer.allocate(HEADER + payload.length);
        buffer.put(0, (byte) 0x80);
        buffer.put(1, (byte) (payloadType & 0x7F));
        setPayload(payload, payload.length);
        this.valid = true;
    }

    /**
     * Whether the remaining bytes hold a version 2 RTP packet whose header, CSRCs, extension and
     * padding fit. The buffer's position is left as it was.
     */
    public static boolean validate(ByteBuffer data) {
        return payloadEnd(data, data.position(), data.remaining()) >= 0;
    }

    /**
     * Offset of the payload end from start, or -1 when the bytes are no RTP packet.
     */
    private static int payloadEnd(ByteBuffer data, int start, int length) {
        if (length < HEADER || (data.get(start) & 0xC0) != 0x80) {
            return -1;
        }
        int offset = headerLength(data, start, length);
        if (offset < 0) {
            return -1;
        }
        int end = length;
        if ((data.get(start) & 0x20) != 0) {
            end -= data.get(start + length - 1) & 0xFF;
        }
        return end >= offset ? end : -1;
    }

    private static int headerLength(ByteBuffer data, int start, int length) {
        int offset = HEADER + 4 * (data.get(start) & 0x0F);
        if ((data.get(start) & 0x10) != 0) {
            if (offset + 4 > length) {
                return -1;
            }
            offset += 4 + 4 * data.getChar(start + offset + 2);
        }
        return offset <= length ? offset : -1;
    }

    /**
     * Copies the remaining bytes of data in and checks them.
     */
    public final void load(ByteBuffer data) {
        buffer.clear();
        buffer.put(data.duplicate());
        buffer.flip();
        int end = payloadEnd(buffer, 0, buffer.limit());
        valid = end >= 0;
        if (valid) {
            buffer.limit(end);
        }
    }

    public final void clear() {
        buffer.clear();
        buffer.limit(0);
        valid = false;
    }

    public final boolean isValid() {
        return valid;
    }

    /**
     * Where the payload starts in buffer.
     */
    public final int getOffset() {
        return headerLength(buffer, 0, buffer.limit());
    }

    public final int getPayloadType() {
        return buffer.get(1) & 0x7F;
    }

    public final void setMarker(boolean marker) {
        buffer.put(1, (byte) ((marker ? 0x80 : 0) | (buffer.get(1) & 0x7F)));
    }

    public final char getSequence() {
        return buffer.getChar(2);
    }

    public final void setSequence(char sequence) {
        buffer.putChar(2, sequence);
    }

    public final void setTimestamp(int timestamp) {
        buffer.putInt(4, timestamp);
    }

    public final int getSsrc() {
        return buffer.getInt(8);
    }

    public final void setSsrc(int ssrc) {
        buffer.putInt(8, ssrc);
    }

    /**
     * Puts length bytes of payload after the fixed header; the buffer then spans the whole packet.
     */
    public final void setPayload(byte[] payload, int length) {
        buffer.clear();
        buffer.position(HEADER);
        buffer.put(payload, 0, length);
        buffer.flip();
    }
}
