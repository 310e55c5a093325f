/*
 * A callback told when the user confirms leaving a group.
 */
package unnamed;

public interface LeaveGroupListener {
	public void onLeaveConfirmed();
}
