/*
 * Three callbacks implemented by BaseTabFragment; its receiver and listener invoke the first two.
 */
package unnamed;

public interface LifecycleListener {
    abstract void onOnline();
    abstract void onUniverseReady();
	abstract void updateActionBar();
}
