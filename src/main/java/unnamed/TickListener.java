package unnamed;

/**
 * Called by PeriodicUiUpdater on the UI thread once per interval.
 */
public interface TickListener {
    void updateText();
}
