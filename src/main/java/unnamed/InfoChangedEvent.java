package unnamed;

/**
 * App-wide source of "TI-changed" events (AppSettings.instance.changeNotifier). It also keeps the
 * main screen's resumed state, the ad position last laid out and whether the service was ever
 * online.
 */
public final class InfoChangedEvent extends ConnectionEvent<InfoChangedEvent> {
    public boolean resumed;
    public int lastAdPosition;
    public boolean hasBeenOnline;
}
