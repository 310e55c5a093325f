package unnamed;

/**
 * Jitter buffer presets for the call quality settings, counted in packets: playback starts at
 * startDepth, the buffer reports low at or below lowWater and high at or above highWater, and
 * packets more than maxReorder ahead of the read position are late.
 */
public enum JitterBufferMode {
    NORMAL(3, 10, 5, 10),
    SHORT(2, 6, 3, 8),
    AGRESSIVE(1, 4, 2, 6);

    public final int lowWater;
    public final int highWater;
    public final int startDepth;
    public final int maxReorder;

    private JitterBufferMode(int lowWater, int highWater, int startDepth, int maxReorder) {
        this.lowWater = lowWater;
        this.highWater = highWater;
        this.startDepth = startDepth;
        this.maxReorder = maxReorder;
    }
}
