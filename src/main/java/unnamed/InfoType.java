/*
 * Group update kinds; the ordinal is persisted under "itype", so order matters.
 */
package unnamed;

public enum InfoType {
	none,
	create,
	add_participants,
	delete_participant,
	update_name,
	update_avatar,
	update_group_admin,
	update_group_member_join_state;
}
