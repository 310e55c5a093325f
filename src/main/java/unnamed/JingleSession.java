/*
 * Extends Call with per-call bookkeeping (a call GUID, local and remote tags, a quoted rate and
 * the moment media started) and owns a CallContext that stopMedia stops. startMedia records the
 * start time before delegating. stopMedia clears audioStream even if stopping the controller
 * throws. generateCallGuid fills callGuid only while it is unset, so a GUID given earlier through
 * setCallGuid is kept.
 */
package unnamed;

import android.os.SystemClock;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JingleSession extends Call {

	private static final Logger LOG = LoggerFactory.getLogger(JingleSession.class);

	private String callGuid;
	private String localTag;
	private String remoteTag;
	private long startedAt;
	private String callRate;
	/**
	 * Created once in the constructor; XmppAccount.createCandidateProvider returns this same
	 * object for the call.
	 */
	public final CallContext controller;
	
	protected JingleSession(CallSessionHandler account, SessionFormat format, String jobId) {
		super(account, format, jobId);
		controller = new CallContext(this);
	}
	
	@Override
	public final void startMedia() {
		// elapsedRealtime is monotonic and ignores wall-clock changes, so getStartedAt can only be
		// compared with other elapsedRealtime readings.
		startedAt = SystemClock.elapsedRealtime();
		super.startMedia();
	}

	@Override
	protected final void stopMedia() {
		try {
			// A failure stopping media is only logged so the stream is still cleared.
			controller.stop();
		} catch (Exception e) {
			LOG.warn("An error occurred while stopping the media", e);
		}
	    audioStream = null;
	}
	
	public final long getStartedAt() {
		return startedAt;
	}
	
	public final CallContext getController() {
		return controller;
	}
	
	public final boolean canUseRelay() {
		// A null peer means no relay whatever the network; the cast holds for sessions made by
		// XmppAccount.createCall.
		return peer != null && ((XmppAccount)owner).isRelayEnabled();
	}
	
	@Override
	public final void processEvent(final RemoteCandidate remoteCandidate) {
		LOG.info("Received remote ICE candidate: {}", remoteCandidate);

		super.processEvent(remoteCandidate);
	}

	@Override
	public final void startIce(Inet4Address addr) {
		LOG.info("Going to start discovering local candidates on {}", AddressUtil.formatAddress((InetAddress) addr));

		super.startIce(addr);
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

	/**
	 * The rate the server quoted for the call when it started ringing, or null.
	 */
	public final String getCallRate() {
		return callRate;
	}

	public final void setCallRate(String callRate) {
		this.callRate = callRate;
	}

	public final String getRemoteTag() {
		return remoteTag;
	}

	public final void setRemoteTag(String remoteTag) {
		this.remoteTag = remoteTag;
	}
}
