/*
 * Chooses the audio codec for a call, either from a remote offer or from a list built locally.
 * Static flags, set when the class loads from native-library availability, decide which codecs are
 * parsed and offered. With an offer, the constructor parses the remote payload types and sorts
 * them by preference. appendCodecs then picks the best one plus an optional telephone-event codec
 * and writes them through the SessionFormat; without an offer it writes the local list instead.
 * negotiate records the first usable codecs from an answer, and both paths leave their result in
 * negotiatedCodec and telephoneEventCodec.
 */
package unnamed;

import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;
import com.elderix.intandroid.xmpp.block.call.media.codec.OpusJniCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodecNegotiator {
	private static final Logger LOG = LoggerFactory.getLogger(CodecNegotiator.class);
	
	/**
	 * These flags are static, so one setting applies to every negotiator. A later setSupportFlags
	 * call affects every parse and local list built after it.
	 */
	private static boolean opusEnabled = true;
	private static boolean speexEnabled = true;
	private static boolean speexMultiEnabled = true;
	private static boolean opusMultiEnabled = true;
	private static boolean ilbcEnabled = true;
	
	static {
		// Without libaudiojni only PCMU is coded (in Java), so the JNI codecs are neither offered
		// nor accepted.
		setSupportFlags(NativeAudio.jniLoaded);
		// Opus follows its own availability flag; setSupportFlags leaves it alone.
		opusEnabled = opusMultiEnabled = OpusJniCodec.available;
	}
	
	/**
	 * Switches iLBC and both Speex variants together.
	 */
	public static void setSupportFlags(boolean supported) {
		ilbcEnabled = supported;
		speexMultiEnabled = supported;
		speexEnabled = supported;
	}
	
	private Codec negotiatedCodec;
	private Codec telephoneEventCodec;
	private boolean preferSpeex;
	/**
	 * Null when the negotiator was built without an offer, or when the offer held no recognised
	 * codec. appendCodecs then writes the local list.
	 */
	private List<Codec> offeredCodecs;
	private final SessionFormat format;
	
	public CodecNegotiator(SessionFormat format, boolean preferSpeex) {
		this.format = format;
		this.preferSpeex = preferSpeex;
	}
	
	public CodecNegotiator(SessionFormat format, XmlElement offer, boolean preferSpeex) {
		this.format = format;
		this.preferSpeex = preferSpeex;
		offeredCodecs = parseCodecs(offer);
	}
	
	/**
	 * Keeps only the payload-type children that parseCodec turns into a codec and returns them
	 * highest preference first, or null if none match. The sort is stable, so codecs with equal
	 * preference keep their offer order. Preferences are small, so the subtraction in the
	 * comparator cannot overflow.
	 */
	private List<Codec> parseCodecs(XmlElement offer) {
		List<Codec> codecs = new ArrayList<Codec>();
		for (XmlElement codecElement : offer.children) {
			if (!StringUtils.areEqual(codecElement.name, "payload-type")) {
				continue;
			}
			
			Codec codec = parseCodec(codecElement);
			if (codec == null) {
				continue;
			}
			codecs.add(codec);
		}
		if (codecs.isEmpty()) {
			LOG.warn("Cannot recognize any codec in incoming offer {}", offer);
			return null;
		} else {
			Collections.sort(codecs, new Comparator<Codec>() {
				@Override
				public int compare(Codec o1, Codec o2) {
					return o2.preference - o1.preference;
				}
			});
			return codecs;
		}
	}
	
	private Codec parseCodec(XmlElement element) {
		Map<String, String> attributes = element.attributes;
		String idString = attributes.get("id");
		// A missing or non-numeric id, or one outside -128..127, makes Byte.parseByte throw
		// NumberFormatException.
		byte payloadType = Byte.parseByte(idString);
		String encodingName = attributes.get("name");
		if (StringUtils.isEmpty(encodingName)) {
			LOG.warn("No name in codec {}", element);
			return null;
		}
		
		String clockrateAttribute = attributes.get("clockrate");
		String bitRateValue = attributes.get("bitrate");
		// The bitrate may come as an attribute or as a parameter child named bitrate with a value
		// attribute; the attribute takes precedence.
		if (bitRateValue == null) {
			XmlElement parameterElement = null;
			for (XmlElement child : element.children) {
				if (StringUtils.areEqual(child.name, "parameter") && StringUtils.areEqual(child.attributes.get("name"), "bitrate")) {
					parameterElement = child;
					break;
				}
			}
			if (parameterElement != null) {
				bitRateValue = parameterElement.attributes.get("value");
			}
		}
		
		Codec codec;
		boolean preferSpeex = this.preferSpeex;
		// A missing clockrate defaults to 8000 and a missing bitrate to 64000. A non-numeric value
		// throws NumberFormatException.
		int clockRate = (StringUtils.isEmpty(clockrateAttribute) ? 8000 : Integer.parseInt(clockrateAttribute));
		int bitRate = (StringUtils.isEmpty(bitRateValue) ? 64000 : Integer.parseInt(bitRateValue));
		if (encodingName.equals("PCMU")) {
			// In this mode an offered PCMU is replaced by a Speex or Opus codec marked with
			// setImplementation. Its payload type becomes 0, so an offer with id 0 is accepted as
			// that codec, and any other id ends in null.
			if (preferSpeex) {
				switch (AudioCodec2.getCurrent()) {
					case Speex:
						codec = Codec.createSpeex((byte) 96, 8000, 1);
						codec.setImplementation(AudioCodec2.Speex);
						break;
					case Opus:
						codec = Codec.createOpus((byte) 96, 8000, 2);
						codec.setImplementation(AudioCodec2.Opus);
						break;
					default:
						codec = Codec.createSpeex((byte) 96, 8000, 1);
						codec.setImplementation(AudioCodec2.Speex);
						break;
				}
				if (payloadType == codec.getPayloadType()) {
					return codec;
				}
			} else {
				codec = Codec.PCMU;
				// The shared PCMU instance is accepted only for id 0 at 8000 Hz. For example, PCMU
				// at 16000 is logged and refused.
				if (codec.getPayloadType() == payloadType && codec.getClockRate() == clockRate) {
					return codec;
				}
				LOG.info("Invalid payload type or sample rate for uLaw codec");
			}
		} else if (speexEnabled && encodingName.equals("speex")) {
			// Speex is accepted only at 8000 Hz and Opus only at 8000 or 16000. Any other rate
			// returns null.
			if (clockRate == 8000) {
				return Codec.createSpeex(payloadType, clockRate, 0);
			}
		} else if (opusEnabled && encodingName.equals("opus")) {
			if (clockRate == 8000 || clockRate == 16000) {
				return Codec.createOpus(payloadType, clockRate, 0);
			}
		} else if (ilbcEnabled && encodingName.equalsIgnoreCase("iLBC")) {
			// A bitrate of 13300 gives 30 ms packets; any other value, including the 64000
			// default, gives 20 ms.
			return Codec.createIlbc(payloadType, (bitRate == 13300 ? 30 : 20));
		} else if (encodingName.equals("telephone-event")) {
			return Codec.createTelephoneEvent(payloadType);
		} else if (speexMultiEnabled && encodingName.endsWith("x-speex")) {
			// The channel value is the leading digit minus one, so "2x-speex" gives 1. A first
			// character that is not a digit throws NumberFormatException.
			return Codec.createSpeex(payloadType, clockRate, (Integer.parseInt(encodingName.substring(0, 1)) - 1));
		} else if (opusMultiEnabled && encodingName.endsWith("x-opus")) {
			return Codec.createOpus(payloadType, clockRate, (Integer.parseInt(encodingName.substring(0, 1)) - 1));
		}
		// Unknown names, disabled codecs and refused rates all end here.
		return null;
	}
	
	/**
	 * Builds the list this side offers, handing out payload types upward from 96. For example,
	 * with every flag on and a non-Opus implementation: speex 96, 2x-speex 97, opus 98, 3x-opus
	 * 99, iLBC 100. The PCMU or substitute entry uses 0.
	 */
	public final List<Codec> getLocalCodecs() {
		List<Codec> codecs = new ArrayList<Codec>();
		byte payloadType;
		// The default branch covers every implementation except Opus; the Opus case puts the Opus
		// variants first.
		switch (AudioCodec2.getCurrent()) {
			default:
				if (speexEnabled) {
					codecs.add(Codec.createSpeex((byte) 96, 8000, 0));
					payloadType = 97;
				} else {
					payloadType = 96;
				}
				if (speexMultiEnabled) {
					codecs.add(Codec.createSpeex(payloadType++, 8000, 1));
				}
				if (opusEnabled) {
					codecs.add(Codec.createOpus(payloadType++, 8000, 0));
				}
				if (opusMultiEnabled) {
					codecs.add(Codec.createOpus(payloadType++, 8000, 2));
				}
				break;
			case Opus:
				if (opusEnabled) {
					codecs.add(Codec.createOpus((byte) 96, 8000, 0));
					payloadType = 97;
				} else {
					payloadType = 96;
				}
				if (opusMultiEnabled) {
					codecs.add(Codec.createOpus(payloadType++, 8000, 2));
				}
				if (speexEnabled) {
					codecs.add(Codec.createSpeex(payloadType++, 8000, 0));
				}
				if (speexMultiEnabled) {
					codecs.add(Codec.createSpeex(payloadType++, 8000, 1));
				}
				break;
		}
		if (ilbcEnabled) {
			codecs.add(Codec.createIlbc(payloadType++, 30));
		}
		
		// The media list always ends with either PCMU itself or a Speex or Opus codec advertised
		// as PCMU.
		if (preferSpeex) {
			Codec codec;
			switch (AudioCodec2.getCurrent()) {
				case Speex:
					codec = Codec.createSpeex((byte) 96, 8000, 1);
					codec.setImplementation(AudioCodec2.Speex);
					break;
				case Opus:
					codec = Codec.createOpus((byte) 96, 8000, 2);
					codec.setImplementation(AudioCodec2.Opus);
					break;
				default:
					codec = Codec.createSpeex((byte) 96, 8000, 1);
					codec.setImplementation(AudioCodec2.Speex);
					break;
			}
			codecs.add(codec);
		} else {
			codecs.add(Codec.PCMU);
		}
		
		// No more than five ids are taken from 96, so payloadType is at most 101 here and
		// telephone-event always gets 101.
		codecs.add(Codec.createTelephoneEvent((byte) Math.max(payloadType, 101)));
		return codecs;
	}
	
	/**
	 * Appends the payload-type description to story. It returns false only when an offer leaves no
	 * usable media codec. narrow drops codecs above 8000 Hz, such as a 16000 Hz Opus codec. With
	 * an offer, it also stores negotiatedCodec and telephoneEventCodec as a side effect.
	 */
	public final boolean appendCodecs(StringBuilder story, boolean narrow) {
		List<Codec> codecs = offeredCodecs == null ? getLocalCodecs() : offeredCodecs;
		if (narrow) {
			List<Codec> narrowedCodecs = new ArrayList<Codec>(codecs.size());
			for (Codec codec : codecs) {
				if (codec.getClockRate() <= 8000) {
					narrowedCodecs.add(codec);
				}
			}
			codecs = narrowedCodecs;
		}
		
		if (offeredCodecs != null) {
			// Telephone-event sorts last, so finding one at index 0 means no media codec survived
			// parsing and narrowing.
			if (codecs.isEmpty() || codecs.get(0).isTelephoneEvent()) {
				// at least uLaw MUST be offered
				LOG.warn("No codec in common. At least uLaw MUST be offered");
				return false;
			}
			
			// The list is sorted by preference, so index 0 is the best match. A telephone-event
			// codec there is rejected above.
			negotiatedCodec = codecs.get(0);
			
			// the first telephone-event codec after the negotiated one is answered as well
			for (int i = 1, n = codecs.size(); i < n; i++) {
				Codec codec = codecs.get(i);
				if (codec.isTelephoneEvent()) {
					telephoneEventCodec = codec;
					break;
				}
			}
			
			// The answer carries only the chosen codec and, if one was found, a single
			// telephone-event entry.
			if (telephoneEventCodec != null) {
				codecs = Arrays.asList(negotiatedCodec, telephoneEventCodec);
			} else {
				codecs = Collections.singletonList(negotiatedCodec);
			}
		}
		
		// The list is written by whichever SessionFormat this negotiator was built with.
		format.writePayloadTypes(story, codecs);
		
		return true;
	}
	
	/**
	 * Reads an answer in document order without sorting, taking the first media codec and the
	 * first telephone-event codec. Values already set are never overwritten, so calling this again
	 * cannot change an earlier choice. Returns whether a media codec is set.
	 */
	public final boolean negotiate(XmlElement offer) {
		for (XmlElement codecElement : offer.children) {
			if (!StringUtils.areEqual(codecElement.name, "payload-type")) {
				continue;
			}
			
			Codec codec = parseCodec(codecElement);
			if (codec == null) {
				continue;
			}
			
			if (codec.isTelephoneEvent()) {
				if (telephoneEventCodec == null) {
					telephoneEventCodec = codec;
				}
			} else {
				if (negotiatedCodec == null) {
					negotiatedCodec = codec;
				}
			}
		}
		return negotiatedCodec != null;
	}
	
	public final Codec getNegotiatedCodec() {
		return negotiatedCodec;
	}
	
	public final Codec getTelephoneEventCodec() {
		return telephoneEventCodec;
	}
	
	@Override
	public String toString() {
		return negotiatedCodec != null ? ("negotiated " + negotiatedCodec) : offeredCodecs != null ? offeredCodecs.toString() : "have no remote offer";
	}
}
