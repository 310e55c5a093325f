/*
 * Timer step that checks whether a fetch is due and re-arms the 15-minute timer, doing nothing
 * once pushed modules exist.
 */
package unnamed;

final class ConfigCheckTask implements Runnable {

    private ServerConfig config;

    ConfigCheckTask(ServerConfig config) {
        this.config = config;
    }

    @Override
    public final void run() {
        if (config.moduleTags == null) {
            config.checkRefresh();
            config.scheduleTimer();
        }
    }
}
