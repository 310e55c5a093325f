/*
 * Listener with a single method through which a Result is handed back to the implementer.
 */
package unnamed;

interface Callback {
    void onResult(final Result result);
}
