/*
 * Callbacks for changes to a roster entry's presence, status, group and name.
 */
package unnamed;

public interface RosterListener {

	public abstract void onPresenceChanged(PresenceMode newMode);

	public abstract void onStatusChanged(String newStatus);

	public abstract void onGroupChanged(String newGroup);

	public abstract void onNameChanged(String string);

}
