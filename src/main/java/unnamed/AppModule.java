package unnamed;

/**
 * Marker of the modules a CallHistoryRecord holds.
 */
public interface AppModule {
}
