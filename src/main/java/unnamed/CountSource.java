package unnamed;

/**
 * Given to an account chooser, makes each account row show its session's CountComponent count.
 */
public interface CountSource {
}
