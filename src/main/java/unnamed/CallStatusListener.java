package unnamed;

/**
 * Holds the arguments of a call queued until the connection comes up, and starts it again once the
 * account is online.
 */
public final class CallStatusListener implements BunchListener {
	public final XmppAccount account;
	public final String from;
	public final String to;
	public final ResultHandler<Call> callback;

	public CallStatusListener(XmppAccount account, String from, String to,
			ResultHandler<Call> onCreated) {
		super();
		this.account = account;
		this.from = from;
		this.to = to;
		this.callback = onCreated;
	}

	@Override
	public final void onEvent(String event, ConnectionEvent sender) {
		PresenceFeature presence = account.getModule(PresenceFeature.class);
		if (presence != null && presence.getPresence() != PresenceMode.Offline) {
			UiThreads.runOnUi(new PendingCallTask(this), true);
		}
	}

}
