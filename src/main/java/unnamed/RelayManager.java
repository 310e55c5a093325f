/*
 * Supplies relay settings for calls. The default compression comes from AppSettings, 3G or Wi-Fi
 * depending on onWan. A transcoder is a RelayAllocation whose request key is a PremiumState status
 * payload stamped with the current time. Relay config is fetched with an XMPP get IQ.
 */
package unnamed;

import java.io.IOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelayManager extends RelayService {
	static final Logger LOG = LoggerFactory.getLogger(RelayAllocation.class);
	
	public RelayManager(XmppConnection connection) {
		super(connection);
	}

	@Override
	protected final AudioQuality defaultTranscodeMode(boolean onWan) {
		return onWan ? AppSettings.instance.getCompression3g() : AppSettings.instance.getCompressionWifi();
	}

	@Override
	protected final ServerConfigProvider createTranscoder(String callGuid, AudioQuality compression) {
		return new RelayAllocation(new RelayRequest(this, buildTranscodeUrl(callGuid, compression)));
	}
	
	@Override
	protected final String buildTranscodeUrl(String callGuid, AudioQuality compression) {
		return PremiumState.instance.buildStatusPayload(callGuid, System.currentTimeMillis(), compression);
	}

	public final void queryRelay(String callGuid, final TurnRelayCallback callback) throws IOException {
		// The GUID is XML-escaped into the query body; a result passes the IQ text to the
		// callback, an error passes null, so callers must accept a null config.
		getConnection().sender.sendIq("get", "", 
				"<query xmlns=\"http://www.ringlet.example/app/relay\">" + XmlEscaper.escape(callGuid) + "</query>",
				new StanzaListener() {
					@Override
					public void handle(XmlElement iq) {
						callback.onConfigReceived(iq.text);
					}
				}, new StanzaListener() {
					@Override
					public void handle(XmlElement iq) {
						LOG.warn("Relay allocation failed: {}", iq);
						callback.onConfigReceived(null);
					}
				});
	}
}
