package unnamed;

/**
 * Outcome of an asynchronous operation, as Callback receives it.
 */
final class Result {
}
