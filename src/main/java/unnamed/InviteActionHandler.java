/*
 * Receives the chosen invite action together with the selected connection.
 */
package unnamed;

public interface InviteActionHandler {
	void onAction(InviteAction action, ConnectionHolder accountChoice);
}
