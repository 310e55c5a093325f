package unnamed;

/**
 * Start-up hook the application runs once the connection classes may be used. The first commit
 * keeps no trace of work done here, so it has none.
 */
public final class EarlyInit {
    private EarlyInit() {
    }

    public static void run() {
    }
}
