package unnamed;

import java.util.List;

/**
 * Wraps an invite type and checks whether a contact can receive that kind of invite.
 */
public final class InviteOption {

	/** The type names. */
	private static final String[] TYPE_NAMES = { "FACEBOOK", "GTALK", "SMS",
			"EMAIL", "GROUP_CREATE", "GROUP_ADD_LIST", "CONTACTS_SMS_SEARCH" };

	private static final String[] LABELS = { "Facebook", "GMail Chat", "SMS",
			"Email", "group list", "Group add list", "sms search" };

	private InviteType type;

	/**
	 * Creates invite option of specified type
	 * 
	 * @param type
	 *            the type of invite to create
	 */
	public InviteOption(final InviteType type) {
		this.type = type;
	}

	/**
	 * returns the type name of this option
	 * 
	 * @return the type name for this option
	 */
	public final String getLabel() {
		// Returns the type name, not LABELS.
		return TYPE_NAMES[type.ordinal()];
	}

	/**
	 * Gets option type.
	 * 
	 * @return the type of this option
	 */
	public final InviteType getType() {
		return type;
	}

	/**
	 * Checks for contact point of corresponding type.
	 * 
	 * @param contacts
	 *            the contacts
	 * @return true, if corresponding contact point is available
	 */
	public final boolean hasContacts(final ContactBunch contacts) {
		// Email needs at least one email point; SMS and group types need an SMS point; Facebook
		// and GTalk need a matching chat point.
		if (this.type == InviteType.EMAIL) {
			List<ContactPoint> sms = contacts.getContactPoints(ContactAction.Email);
			return sms!=null && sms.size()>0;
		}
		if (this.type == InviteType.SMS || this.type == InviteType.GROUP_CREATE 
				|| this.type == InviteType.GROUP_ADD_LIST) {
			List<ContactPoint> sms = contacts.getContactPoints(ContactAction.SMS);
			return sms!=null && sms.size()>0;
		}
		List<ContactPoint> chat = contacts
				.getContactPoints(ContactAction.Chat);
		if (chat == null || chat.size() == 0)
			return false;
		for (ContactPoint cp : chat) {
			if (cp.getType() == ContactPointType.Facebook
					&& this.type == InviteType.FACEBOOK)
				return true;
			if (cp.getType() == ContactPointType.Jid
					&& this.type == InviteType.GTALK)
				return true;
		}
		return false;
	}
}
