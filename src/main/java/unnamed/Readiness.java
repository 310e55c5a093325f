package unnamed;

/**
 * Single query asking whether the implementer lets back navigation proceed.
 */
public interface Readiness {
	abstract boolean canGoBack();
}
