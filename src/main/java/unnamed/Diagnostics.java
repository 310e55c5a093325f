package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection diagnostics: counts connection attempts and logs problems with the attempt they
 * belong to.
 */
public final class Diagnostics {
    private static final Logger log = LoggerFactory.getLogger(Diagnostics.class);
    private static final AtomicInteger attempts = new AtomicInteger();

    private Diagnostics() {
    }

    public static void beforeConnect() {
        attempts.incrementAndGet();
    }

    public static void report(String text) {
        log.warn("{} (connection attempt {})", text, attempts.get());
    }
}
