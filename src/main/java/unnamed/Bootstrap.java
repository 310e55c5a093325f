package unnamed;

/**
 * Start-up hook the service runs before it attaches its modules. The first commit keeps no trace
 * of work done here, so it has none.
 */
public final class Bootstrap {
    private Bootstrap() {
    }

    public static void init() {
    }
}
