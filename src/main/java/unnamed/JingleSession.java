package unnamed;

import android.os.SystemClock;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call state for one Jingle session, plus a GUID and local and remote tags used to identify it.
 */
public class JingleSession extends CallInfo {

	private static final Logger LOG = LoggerFactory.getLogger(JingleSession.class);

	private String callGuid;
	private String localTag;
	private String remoteTag;
	private long startedAt;
	public final CallController controller;
	
	protected JingleSession(CallSession account, SessionFormat format, String jobId) {
		super(account, format, jobId);
		controller = new CallController(this);
	}
	
	@Override
	protected final void a() {
		// Monotonic clock, so the start time is unaffected by wall-clock changes.
		startedAt = SystemClock.elapsedRealtime();
		super.a();
	}

	@Override
	protected final void b() {
		try {
			// A failure stopping media is only logged so remoteUri is still cleared.
			controller.stop();
		} catch (Exception e) {
			LOG.warn("An error occurred while stopping the media", e);
		}
	    remoteUri = null;
	}
	
	public final long getStartedAt() {
		return startedAt;
	}
	
	public final CallController getController() {
		return controller;
	}
	
	/**
	 * Relay needs a known remote address and an account that allows it; the cast assumes the
	 * owning session is an XmppAccount.
	 */
	public final boolean canUseRelay() {
		return remoteAddress != null && ((XmppAccount)callSession).isRelayEnabled();
	}
	
	@Override
	public final void a(final RemoteCandidate remoteCandidate) {
		LOG.info("Received remote ICE candidate: {}", remoteCandidate);

		super.a(remoteCandidate);
	}

	@Override
	protected final void a(Inet4Address addr) {
		LOG.info("Going to start discovering local candidates on {}", AddressUtil.formatAddress((InetAddress) addr));

		super.a(addr);
	}
	
	public final String getCallGuid() {
		return callGuid;
	}

	public final void setCallGuid(String callGuid) {
		this.callGuid = callGuid;
	}

	public final String getLocalTag() {
		return localTag;
	}

	public final void setLocalTag(String localTag) {
		this.localTag = localTag;
	}

	/**
	 * Keeps an existing GUID, such as one set from the other party, rather than replacing it.
	 */
	public final void generateCallGuid() {
		if (this.callGuid != null)
			LOG.info("Call GUID had been already set to {}, will not generate new one", callGuid);
		else 
			callGuid = UUID.randomUUID().toString();
	}
	
	@Override
	public String toString() {
		String s = super.toString();
		return callGuid != null ? s + "; call GUID=" + callGuid : s;
	}

	public final String getRemoteTag() {
		return remoteTag;
	}

	public final void setRemoteTag(String remoteTag) {
		this.remoteTag = remoteTag;
	}
}
