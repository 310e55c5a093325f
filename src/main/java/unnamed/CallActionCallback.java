/*
 * Receives the placed call from CallActionRunnable and passes its session id, or null if no call
 * was made, to deliverCallback on the owner three levels up.
 */
package unnamed;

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
			// A contact that is not visible supplies the display name. Otherwise the label is used
			// when present. With neither, remoteName is left unchanged.
			if (owner.owner.owner.contact != null && !owner.owner.owner.contact.visible)
				callSession.remoteName = owner.owner.owner.contact.getDisplayName();
			else if (owner.owner.owner.label != null)
				callSession.remoteName = owner.owner.owner.label;
			owner.owner.owner.deliverCallback(call.sessionId);
		} else {
			owner.owner.owner.deliverCallback(null);
		}
	}
}
