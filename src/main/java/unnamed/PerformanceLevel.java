package unnamed;

/**
 * CPU tiers, slowest first; value orders them and is handed to the native codecs as their
 * CPU aggressiveness.
 */
public enum PerformanceLevel {
    SHIT(0),
    NORMAL(1),
    HIGH(2),
    ARMV7(3),
    DUAL_CORE(4),
    MULTI_CORE(5);

    public final int value;

    PerformanceLevel(int value) {
        this.value = value;
    }
}
