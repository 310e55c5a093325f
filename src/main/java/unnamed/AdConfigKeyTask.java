/*
 * Hands one keyed ad setting to AdManager, dropping the key's first six characters, so "d.cfg.x"
 * becomes "x".
 */
package unnamed;

final class AdConfigKeyTask implements Runnable {

    private String k;
    private String message;

    AdConfigKeyTask(String k, String message) {
        this.k = k;
        this.message = message;
    }

    @Override
    public final void run() {
        AdManager.INSTANCE.setConfig(k.substring(6), message);
    }
}
