/*
 * Reads and writes call signalling in Jingle XML under urn:xmpp:jingle:1 through a shared
 * singleton. Session actions get a "session-" prefix, while transport-info is written as a bare
 * action. Descriptions and candidates sit inside a content element: parseCandidates looks in
 * content/transport, and the writers wrap candidates in an audio content with a p2p transport and
 * payload types in an rtp description. When writeCandidates finds nothing to write, it rolls the
 * builder back to its previous length.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;

public final class JingleFormat extends SessionFormat {
	public static final JingleFormat INSTANCE = new JingleFormat();
	
	private JingleFormat() {
	}
	
	@Override
	public final void writeStart(StringBuilder to, String type, CallBase<?> session) {
		// Used for ordinary session messages; for example, type "initiate" becomes action
		// "session-initiate".
		writeStartWithAction(to, type, false, session);
	}
	
	/**
	 * @param transportInfo if true, the action is written as given, without the "session-" prefix
	 */
	private static void writeStartWithAction(StringBuilder to, String type, boolean transportInfo, CallBase<?> session) {
		String id = session.sessionId;
		String initiator = session.getInitiator();
		if (!transportInfo) {
			// A reject is sent as session-terminate.
			if (StringUtils.areEqual(type, "reject")) {
				type = "terminate";
			}
			type = "session-" + type;
		}
		to.append("<jin:jingle action=\"").append(type);
		to.append("\" sid=\"").append(id);
		to.append("\" initiator=\"").append(initiator);
		to.append("\" xmlns:jin=\"urn:xmpp:jingle:1\">");
	}
	
	@Override
	public final void writeEnd(StringBuilder to) {
		to.append("</jin:jingle>");
	}
	
	@Override
	public final XmlElement getDescriptionElement(XmlElement element) {
		XmlElement content = element.getChild("content");
		// Returns null when the element has no content child or the content has no description.
		return content == null ? null : content.getChild("description");
	}
	
	@Override
	public final void parseCandidates(XmlElement element, Collection<RemoteCandidate> outRemoteCandidates) {
		XmlElement content = element.getChild("content");
		// With no content or no transport child, no candidates are added.
		if (content == null) {
			return;
		}
		XmlElement transport = content.getChild("transport");
		if (transport == null) {
			return;
		}
		
		for(XmlElement child : transport.children) {
			if (!StringUtils.areEqual(child.name, "candidate")) {
				continue;
			}
			
			final Map<String, String> attributes = child.attributes;
			String protocol = attributes.get("protocol");
			if (StringUtils.areEqual(protocol, "udp")) {
				int port = Integer.parseInt(attributes.get("port"));
				InetSocketAddress inetSocketAddress = SocketAddressCache.getSocketAddress(attributes.get("address"), port);
				RemoteCandidate remoteCandidate = new RemoteCandidate(inetSocketAddress);
				// Uses the same attribute mapping as the Google format: preference, generation and
				// network fill weight, localPreference and foundation.
				remoteCandidate.weight = Float.parseFloat(attributes.get("preference"));
				remoteCandidate.localPreference = Integer.parseInt(attributes.get("generation"));
				remoteCandidate.foundation = attributes.get("network");
				remoteCandidate.type = CandidateType.fromString(attributes.get("type"));
				remoteCandidate.username = attributes.get("username");
				remoteCandidate.password = attributes.get("password");
				outRemoteCandidates.add(remoteCandidate);
			}
		}
	}
	
	@Override
	public final boolean writeCandidates(StringBuilder to, Collection<? extends Candidate> candidates, CallBase<?> session) {
		boolean success = false;
		
		// The saved length lets the method undo the jingle, content and transport openings and
		// return false when no candidate qualifies.
		int length = to.length();
		writeStartWithAction(to, "transport-info", true, session);
		to.append("<jin:content name=\"audio\"><p:transport xmlns:p=\"http://www.google.com/transport/p2p\">");
		boolean found = false;
		for (Candidate candidate : candidates) {
			if (candidate.trusted) {
				continue;
			}
			
			InetSocketAddress a = candidate.address;
			// The address is written with getHostAddress and the preference as the raw float
			// value.
			to.append("<p:candidate address=\"").append(XmlEscaper.escape(a.getAddress().getHostAddress()));
			to.append("\" port=\"").append(a.getPort());
			to.append("\" name=\"rtp\" username=\"").append(XmlEscaper.escape(candidate.username));
			to.append("\" password=\"").append(XmlEscaper.escape(candidate.password));
			to.append("\" preference=\"").append(candidate.weight);
			to.append("\" protocol=\"udp\" generation=\"").append(candidate.localPreference);
			if (!StringUtils.isEmpty(candidate.foundation)) {
				to.append("\" network=\"").append(XmlEscaper.escape(candidate.foundation));
			}
			to.append("\" type=\"").append(XmlEscaper.escape(candidate.type.sdpName));
			to.append("\" />");
			found = true;
		}
		
		if (!found) {
			to.setLength(length);
		} else {
			// Closes transport, content and jingle here, so the element is complete without a
			// writeEnd call.
			to.append("</p:transport></jin:content>");
			to.append("</jin:jingle>");
			success = true;
		}
		return success;
	}
	
	@Override
	public final void writePayloadTypes(StringBuilder to, Collection<Codec> codecs) {
		to.append("<jin:content name=\"audio\"><rtp:description media=\"audio\" xmlns:rtp=\"urn:xmpp:jingle:apps:rtp:1\">");
		
		for (Codec codec : codecs) {
			Codec effectiveCodec = codec.isImplementationSet() ? Codec.PCMU : codec;
			
			to.append("<rtp:payload-type id=\"").append(effectiveCodec.getPayloadType());
			to.append("\" name=\"").append(XmlEscaper.escape(effectiveCodec.getEncodingName()));
			to.append("\" clockrate=\"").append(effectiveCodec.getClockRate());
			
			if (codec != effectiveCodec) {
				// sent as PCMU, the real codec is named in "original"
				to.append("\" original=\"").append(XmlEscaper.escape(codec.getEncodingName()));
			}
			
			// A non-zero bit rate becomes a nested rtp:parameter element, so the payload-type is
			// closed explicitly. A bit rate of 0, as for telephone-event, gives a self-closing
			// tag.
			if (effectiveCodec.getBitRate() != 0) {
				to.append("\"><rtp:parameter bitrate=\"").append(effectiveCodec.getBitRate()).append("\"/></rtp:payload-type>");
			} else {
				to.append("\"/>");
			}
		}
		
		// An empty p2p transport follows the description inside the same content element.
		to.append("</rtp:description><p:transport xmlns:p=\"http://www.google.com/transport/p2p\"/></jin:content>");
	}
}
