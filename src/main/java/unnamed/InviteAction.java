package unnamed;

/**
 * Contact actions.
 */
public enum InviteAction {
	/** Send bubble message. */
	MESSAGE,
	/** Send SMS. */
	SMS,
	/** Initiate call. */
	CALL,
	/** Check voice mail status. */
	CHECK_VOICEMAIL(true),
	/**create group with contact*/
	CREATE_GROUP;
	
	/** Set if this action makes sense for voicemail mode. */
	public final boolean voicemail;
	
	/**
	 * Instantiates a new invite action.
	 */
	private InviteAction() {
		this(false);
	}

	/**
	 * Instantiates a new invite action.
	 *
	 * @param voicemail the voicemail
	 */
	private InviteAction(final boolean voicemail) {
		this.voicemail = voicemail;
	}
}
