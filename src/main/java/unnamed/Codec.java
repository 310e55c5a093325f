/*
 * Describes one RTP audio payload: its payload type, encoding name, clock rate, bit rate, packet
 * time, channel field, format and a preference used when ordering codecs. Instances come only from
 * the static factories inside the class, which set the fields directly. The dynamic factories
 * refuse payload types below 96 and return null. The shared PCMU instance uses the static payload
 * type 0. setImplementation marks a Speex or Opus codec to be advertised in place of PCMU, and the
 * session formats check that mark when they write payload types.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Codec {
	private static final Logger LOG = LoggerFactory.getLogger(Codec.class);
	
	/**
	 * The PCMU (uLaw) codec with payload type 0
	 */
	public static final Codec PCMU = createPcmu();
	
	/**
	 * Stays Unknown until setImplementation is called.
	 */
	private AudioCodec2 implementation = AudioCodec2.Unknown;
	private byte payloadType;
	private String encodingName;
	/**
	 * Packet time, 20 by default
	 */
	private int packetTime = 20;
	private int clockRate;
	private int bitRate;
	private int channels;
	private boolean telephoneEvent;
	private CodecFormat format;
	/**
	 * Set only by setImplementation. When it is set, the session formats write this codec with
	 * PCMU's fields and give the real encoding name in an original attribute.
	 */
	private boolean implementationSet;
	
	/**
	 * The higher, the better
	 */
	int preference;
	
	private Codec(byte payloadType) {
		this.payloadType = payloadType;
	}
	
	private static Codec createPcmu() {
		Codec codec = new Codec((byte) 0);
		codec.encodingName = "PCMU";
		codec.clockRate = 8000;
		codec.bitRate = 64000;
		codec.preference = 5;
		codec.packetTime = 20;
		codec.format = CodecFormat.ULAW;
		return codec;
	}	
	
	static {
		Codec Pcma = createPcmu();
		Pcma.encodingName = "PCMA";
		Pcma.payloadType = 8;
		Pcma.preference = 4;
		Pcma.format = CodecFormat.ALAW;
	}
	
	/**
	 * Dynamic RTP payload types start at 96. Because a byte is signed, only 96 to 127 pass this
	 * check, and negative values fail it.
	 */
	private static boolean isValidPayloadType(byte payloadType) {
		if (payloadType < 96) {
			LOG.warn("{} is not valid dynamic payload. minimum is {}", payloadType, (byte) 96);
			return false;
		} else {
			return true;
		}
	}
	
	public static Codec createSpeex(byte payloadType, int clockRate, int channels) {
		if (!isValidPayloadType(payloadType)) {
			return null;
		}
		
		Codec codec = new Codec(payloadType);
		codec.clockRate = clockRate;
		codec.packetTime = 20;
		codec.channels = channels;
		if (channels == 0) {
			codec.encodingName = "speex";
			codec.preference = 10;
		} else {
			// With channels 1 the name is "2x-speex" and the preference is 11. The parser reverses
			// this by taking the leading digit minus one.
			codec.encodingName = (channels + 1) + "x-speex";
			codec.preference = 10 + channels;
		}
		// When the current implementation is Speex, the preference rises by 10 (for example 11
		// becomes 21), so this codec sorts ahead of Opus and the other codecs.
		switch (AudioCodec2.getCurrent()) {
			case Speex:
				codec.preference += 10;
				break;
		}
		codec.format = CodecFormat.SPEEX;
		codec.bitRate = 11000;
		return codec;
	}
	
	public static Codec createOpus(byte payloadType, int clockRate, int channels) {
		if (!isValidPayloadType(payloadType)) {
			return null;
		}
		
		Codec codec = new Codec(payloadType);
		codec.clockRate = clockRate;
		codec.packetTime = 20;
		codec.channels = channels;
		if (channels == 0) {
			codec.encodingName = "opus";
			codec.preference = 10;
		} else {
			codec.encodingName = (channels + 1) + "x-opus";
			codec.preference = 10 + channels;
		}
		// Same boost for Opus. For example, a "3x-opus" codec with preference 12 becomes 22 when
		// Opus is the current implementation.
		switch (AudioCodec2.getCurrent()) {
			case Opus:
				codec.preference += 10;
				break;
		}
		codec.format = CodecFormat.OPUS;
		codec.bitRate = 11000;
		return codec;
	}
	
	public static Codec createIlbc(byte payloadType, int ptime) {
		if (!isValidPayloadType(payloadType)) {
			return null;
		}
		
		Codec codec = new Codec(payloadType);
		codec.clockRate = 8000;
		codec.packetTime = ptime;
		// A 30 ms packet time maps to 13300 bit/s and any other time maps to 15200. parseCodec
		// reverses this and picks the packet time from the bitrate.
		codec.bitRate = (ptime == 30 ? 13300 : 15200);
		codec.channels = 0;
		codec.encodingName = "iLBC";
		codec.preference = 7;
		codec.format = CodecFormat.iLBC;
		return codec;
	}
	
	public static Codec createTelephoneEvent(byte payloadType) {
		if (!isValidPayloadType(payloadType)) {
			return null;
		}
		
		Codec codec = new Codec(payloadType);
		codec.telephoneEvent = true;
		codec.encodingName = "telephone-event";
		codec.clockRate = 8000;
		codec.packetTime = 20;
		// A preference of -1 puts telephone-event after every media codec here (PCMU 5, iLBC 7,
		// Speex and Opus 10 or more) when an offer is sorted.
		codec.preference = -1;
		return codec;
	}
	
	public final void setImplementation(AudioCodec2 implementation) {
		// Resets the payload type to PCMU's 0. For example, a Speex codec created with 96 ends up
		// with 0, and parseCodec relies on this when it compares the result with an offered PCMU
		// id.
		this.payloadType = 0;
		implementationSet = true;
		this.implementation = implementation;
	}
	
	public final byte getPayloadType() {
		return payloadType;
	}
	
	public final int getClockRate() {
		return clockRate;
	}
	
	public final int getBitRate() {
		return bitRate;
	}
	
	public final boolean isTelephoneEvent() {
		return telephoneEvent;
	}

	public final boolean isImplementationSet() {
		return implementationSet;
	}

	public final AudioCodec2 getImplementation() {
		return implementation;
	}

	public final String getEncodingName() {
		return encodingName;
	}

	public final int getPacketTime() {
		return packetTime;
	}

	public final int getChannels() {
		return channels;
	}

	public final CodecFormat getFormat() {
		return format;
	}

	@Override
	public String toString() {
		return "codec: " + encodingName + ", payload-type=" + payloadType;
	}
}
