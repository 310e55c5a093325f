package unnamed;

/**
 * Single query asking whether the implementer is ready.
 */
public interface Readiness {
	abstract boolean isReady();
}
