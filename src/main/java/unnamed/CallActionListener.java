/*
 * Receives a group contact event, or notice that the action was dismissed.
 */
package unnamed;

public interface CallActionListener {
	void onEvent(GroupContact contact);
	void onDismiss();
}
