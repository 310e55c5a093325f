/*
 * Holds jitter-buffer, decode and packet counters as plain public fields with no locking. appendTo
 * renders a subset of them as text lines.
 */
package unnamed;

/**
 * Statistics counters, written out as key: value lines.
 *
 */
public final class JitterStats
{
    public long packetsSent;

    public long bufferPollLow;

    public long bufferPollHigh;

    public long bufferPollNormal;

    public long bufferPollUnderrun;

    public long bufferPushOutside;

    public long bufferPushInvalid;

    public long decodeRedundancy;

    public long decodeErrorFirst;

    public long decodeErrorRedundancy;
    
    public long decodeLostPacket;

    public long decodeSkip;

    public long packetsMissingSent;

    public long failedCount;

    public long concealedCount;

    public long partialCount;

    public long retryCount;
    
    /**
     * Append each counter as a key: value pair on its own line.
     *
     * @param message StringBuilder that will hold output.
     */
    public final void appendTo(StringBuilder message)
    {
        // Each line has the form "name: value\n", so packetsSent 12 gives "packets-sent: 12". The
        // order is fixed and differs from the field order, and failedCount, concealedCount,
        // partialCount and retryCount are not written.
        message.append("packets-sent: ").append(packetsSent).append('\n');
        message.append("packets-missing-sent: ").append(packetsMissingSent).append('\n');
        message.append("buffer-poll-low: ").append(bufferPollLow).append('\n');
        message.append("buffer-poll-normal: ").append(bufferPollNormal).append('\n');
        message.append("buffer-poll-high: ").append(bufferPollHigh).append('\n');
        message.append("buffer-poll-underrun: ").append(bufferPollUnderrun).append('\n');
        // Written as a constant zero; no field backs this key.
        message.append("buffer-poll-task-start: 0\n");
        message.append("buffer-push-outside: ").append(bufferPushOutside).append('\n');
        message.append("buffer-push-invalid: ").append(bufferPushInvalid).append('\n');
        // Also a constant zero with no backing field.
        message.append("buffer-push-reset: 0\n");
        message.append("decode-redundancy: ").append(decodeRedundancy).append('\n');
        message.append("decode-lost-packet: ").append(decodeLostPacket).append('\n');
        message.append("decode-skip: ").append(decodeSkip).append('\n');
        message.append("decode-error-first: ").append(decodeErrorFirst).append('\n');
        message.append("decode-error-redundancy: ").append(decodeErrorRedundancy).append('\n');
    }
}
