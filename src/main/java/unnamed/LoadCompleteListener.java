package unnamed;

/**
 * Role of a listener told when a loader of D has finished (LoaderInfo). No caller invokes it, so it
 * declares no method.
 */
public interface LoadCompleteListener<D> {
}
