/*
 * Hands a whole ad configuration value to AdManager with a null key.
 */
package unnamed;

final class AdConfigTask implements Runnable {

    private String message;

    AdConfigTask(String message) {
        this.message = message;
    }

    @Override
    public final void run() {
        AdManager.INSTANCE.setConfig(null, message);
    }
}
