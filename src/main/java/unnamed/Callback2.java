/*
 * Declares one callback, onAuthReset, for implementers to receive.
 */
package unnamed;

public interface Callback2 {
    abstract void onAuthReset();
}
