/*
 * A callback that receives an integer event code together with its session.
 */
package unnamed;

public interface ItemEventListener {
    void onEvent(int event, JingleSession desc);
}
