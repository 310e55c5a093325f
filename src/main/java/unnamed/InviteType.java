package unnamed;

/**
 * Invite type.
 */
public enum InviteType {
	/** Invite type Facebook. */
	FACEBOOK,
	/** Invite type Google talk. */
	GTALK,
	/** short message service invite */
	SMS,
	/** electronic mail invite */
	EMAIL,
	/** group creation */
	GROUP_CREATE,
	/** add selected contact to group */
	GROUP_ADD_LIST,
	/** smsSearch invite type */
    CONTACTS_SMS_SEARCH,

}
