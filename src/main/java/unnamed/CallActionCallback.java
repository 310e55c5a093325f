package unnamed;

/**
 * Sets the call's display name, then reports the call id, or null when no call was placed.
 */
final class CallActionCallback implements ResultHandler {

	private CallActionRunnable owner;

	CallActionCallback(CallActionRunnable owner) {
		this.owner = owner;
	}

	@Override
	public final void accept(Object callParam) {
		Call call = (Call) callParam;

		ContactActions.log.info("Call {} placed", call);

		if (call != null) {
			JingleSession callSession = (JingleSession) call;
			// A hidden contact's name is preferred over the label.
			if (owner.owner.actions.contact != null && !owner.owner.actions.contact.visible)
				callSession.remoteName = owner.owner.actions.contact.getDisplayName();
			else if (owner.owner.actions.label != null)
				callSession.remoteName = owner.owner.actions.label;
			owner.owner.actions.deliverCallback(call.sessionId);
		} else {
			owner.owner.actions.deliverCallback(null);
		}
	}
}
