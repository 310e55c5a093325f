/*
 * Reads and writes call signalling in the Google session XML shape through a shared singleton. It
 * writes the session start and end tags and finds the description child. It also turns udp
 * candidate elements into RemoteCandidate objects. Candidates and payload types are written into a
 * StringBuilder, each writer opening and closing its own wrapper element in the same call.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;

public final class GoogleSessionFormat extends SessionFormat {
	public static final GoogleSessionFormat INSTANCE = new GoogleSessionFormat();
	
	private GoogleSessionFormat() {
	}
	
	@Override
	public final void writeStart(StringBuilder to, String type, CallBase<?> session) {
		String id = session.sessionId;
		String initiator = session.getInitiator();
		// Attribute values are appended without XML escaping, and the tag is left open until
		// writeEnd closes it.
		to.append("<ses:session initiator=\"").append(initiator);
		to.append("\" id=\"").append(id);
		to.append("\" type=\"").append(type);
		to.append("\" xmlns:ses=\"http://www.google.com/session\">");
	}
	
	@Override
	public final void writeEnd(StringBuilder to) {
		to.append("</ses:session>");
	}
	
	@Override
	public final XmlElement getDescriptionElement(XmlElement element) {
		return element.getChild("description");
	}
	
	@Override
	public final void parseCandidates(XmlElement element, Collection<RemoteCandidate> outRemoteCandidates) {
		// Only direct candidate children with protocol udp are kept. A missing or malformed port,
		// preference or generation makes the parse calls throw.
		for(XmlElement child : element.children) {
			if (!StringUtils.areEqual(child.name, "candidate")) {
				continue;
			}
			
			final Map<String, String> attributes = child.attributes;
			String protocol = attributes.get("protocol");
			if (StringUtils.areEqual(protocol, "udp")) {
				int port = Integer.parseInt(attributes.get("port"));
				InetSocketAddress inetSocketAddress = SocketAddressCache.getSocketAddress(attributes.get("address"), port);
				RemoteCandidate remoteCandidate = new RemoteCandidate(inetSocketAddress);
				// Maps wire attributes onto candidate fields: preference to weight, generation to
				// localPreference and network to foundation.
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
		
		// The saved length lets setLength remove the opening tag when no candidate is written, so
		// the method returns false and leaves to as it was.
		int length = to.length();
		writeStart(to, "candidates", session);
		boolean found = false;
		for (Candidate candidate : candidates) {
			// Candidates marked trusted are left out of the message.
			if (candidate.trusted) {
				continue;
			}
			
			InetSocketAddress a = candidate.address;
			to.append("<ses:candidate address=\"").append(XmlEscaper.escape(AddressUtil.formatAddress(a.getAddress())));
			to.append("\" port=\"").append(a.getPort());
			to.append("\" name=\"rtp\" username=\"").append(XmlEscaper.escape(candidate.username));
			to.append("\" password=\"").append(XmlEscaper.escape(candidate.password));
			to.append("\" preference=\"").append(XmlEscaper.escape(Float.toString(candidate.weight)));
			to.append("\" protocol=\"udp\" generation=\"").append(candidate.localPreference);
			// network is written only when the foundation is non-empty.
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
			to.append("</ses:session>");
			success = true;
		}
		return success;
	}
	
	@Override
	public final void writePayloadTypes(StringBuilder to, Collection<Codec> codecs) {
		to.append("<description xmlns=\"http://www.google.com/session/phone\">");
		
		for (Codec codec : codecs) {
			// A codec marked by setImplementation is written with PCMU's id, name, clock rate and
			// bitrate. For example, a 2x-speex substitute appears as id 0, PCMU, 8000, 64000.
			Codec effectiveCodec = codec.isImplementationSet() ? Codec.PCMU : codec;
			
			to.append("<payload-type id=\"").append(XmlEscaper.escape(Integer.toString(effectiveCodec.getPayloadType())));
			to.append("\" name=\"").append(XmlEscaper.escape(effectiveCodec.getEncodingName()));
			to.append("\" clockrate=\"").append(effectiveCodec.getClockRate());
			// A codec with bit rate 0, such as telephone-event, gets no bitrate attribute.
			if (effectiveCodec.getBitRate() != 0) {
				to.append("\" bitrate=\"").append(effectiveCodec.getBitRate());
			}
			
			if (codec != effectiveCodec) {
				// sent as PCMU, the real codec is named in "original"
				to.append("\" original=\"").append(codec.getEncodingName());
			}
			to.append("\"/>");
		}
		
		to.append("</description>");
	}
}
