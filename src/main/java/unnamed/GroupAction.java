/*
 * Actions that a group-details action row performs when tapped: add people or leave.
 */
package unnamed;

enum GroupAction {
	addPeople, leaveGroup
}
