package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports unexpected errors to the log while enabled; enter and exit mark a guarded section, and
 * a report made inside one says so.
 */
public final class ErrorReporter {
    private static final Logger log = LoggerFactory.getLogger(ErrorReporter.class);
    private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };
    public static volatile boolean enabled;

    private ErrorReporter() {
    }

    public static void enter() {
        depth.get()[0]++;
    }

    public static void exit() {
        depth.get()[0]--;
    }

    public static void report(String text) {
        if (enabled)
            log.error(depth.get()[0] > 0 ? text + " (in guarded section)" : text);
    }
}
