package unnamed;

import java.util.Arrays;

/**
 * <p>
 * Encodes and decodes to and from Base64 notation.
 * </p>
 */
public final class Base642 {
	// Maps byte array to BASE64.
	private static final char[] encoder =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	// Maps BASE64 to byte array.
	private static final int[] decodeTable = new int[256];

	static {
		// Setup decode table.
		Arrays.fill(decodeTable, -1);
		for (int i = 0, n = encoder.length; i < n; i++) {
			// Each alphabet char maps to its 6-bit index; all other chars stay -1 and are treated
			// as skippable.
			decodeTable[encoder[i]] = i;
		}
		// Padding decodes to 0 so it can sit inside a 4-char group without adding bits.
		decodeTable['='] = 0;
	}

	// Looks up a char in the decode table; chars above 255 are outside the alphabet.
	private static int decodeValue(char c) {
		return c < 256 ? decodeTable[c] : -1;
	}

	/**
	 * Encodes a byte array into Base64 notation.
	 *
	 * @param message
	 *     the bytes to encode, may be null
	 * @return the Base64 characters
	 */
	private static char[] encodeChars(byte[] message) {
		int length = message != null ? message.length : 0;
		if (length == 0) {
			return new char[0];
		}

		// Rounds up to whole 4-char groups, e.g. 4 bytes give 8 chars.
		int len43 = (((length - 1) / 3) + 1) << 2;

		char[] result = new char[len43];
		int currentPosition = 0; // Tracks how far we've gotten with encoding
		int chunkChars;
		for (int i = 0, n = length / 3 * 3; i < n; ) {
			chunkChars = ((message[i++] & 0xff) << 16) | ((message[i++] & 0xff) << 8) | (message[i++] & 0xff);
			result[currentPosition++] = encoder[(chunkChars >>> 18) & 0x3f];
			result[currentPosition++] = encoder[(chunkChars >>> 12) & 0x3f];
			result[currentPosition++] = encoder[(chunkChars >>> 6) & 0x3f];
			result[currentPosition++] = encoder[chunkChars & 0x3f];
		}
		int left = length % 3;
		// Remainder to encode
		if (left > 0) {
			// Packs the 1 or 2 leftover bytes so the top 6 bits land at bit 12; e.g. one byte 0xFF
			// gives "/w==".
			chunkChars = ((message[length - left] & 0xff) << 10) | (left == 2 ? (message[length - 1] & 0xff) << 2 : 0);
			result[len43 - 4] = encoder[chunkChars >> 12];
			result[len43 - 3] = encoder[(chunkChars >>> 6) & 0x3f];
			result[len43 - 2] = left == 2 ? encoder[chunkChars & 0x3f] : '=';
			result[len43 - 1] = '=';
		}
		return result;
	}

	/**
	 * Encodes a byte array into Base64 notation.
	 *
	 * @param source
	 *     The data to convert
	 */
	public static final String encode(byte[] source) {
		return new String(encodeChars(source));
	}

	/**
	 * Attempts to decode Base64 data and return a byte array.
	 * <p>
	 * Characters outside the Base64 alphabet are skipped.
	 * </p>
	 *
	 * @param encoded
	 *     The Base64 encoded data
	 * @return decoded data, or null if the count of valid chars is not a multiple of 4
	 */
	public static final byte[] decode(String encoded) {
		int length = encoded != null ? encoded.length() : 0;
		if (length == 0) {
			return new byte[0];
		}

		// Count illegal chars, that will be skipped
		int preskip = 0;
		for (int i = 0; i < length; ++i) {
			// Chars beyond 255 are not in the table and count as illegal.
			if (decodeValue(encoded.charAt(i)) < 0) {
				++preskip;
			}
		}

		// Check so that count of valid chars is evenly divisible by 4.
		if ((length - preskip) % 4 != 0) {
			return null;
		}

		// Count '=' at end
		int padding = 0;
		for (int i = length; i > 1; ) {
			--i;
			// Stops at the first real data char; '=' maps to 0 so it is still counted as padding.
			if (decodeValue(encoded.charAt(i)) > 0) {
				break;
			}
			if (encoded.charAt(i) == '=') {
				++padding;
			}
		}

		// Every 4 valid chars correspond to 3 octets
		int octets = ((length - preskip) * 6 >> 3) - padding;

		byte[] result = new byte[octets];

		int i = 0, currentOctet = 0, destination;
		while (currentOctet < octets) {
			destination = 0;
			for (int j = 0; j < 4; ++j) {
				int d = decodeValue(encoded.charAt(i++));
				if (d >= 0) {
					// Invalid chars decrement j, so only valid ones fill the 4 slots of a group.
					destination |= d << 18 - 6 * j;
				} else {
					// skipped char does not count
					--j;
				}
			}
			result[currentOctet++] = (byte) (destination >> 16);
			if (currentOctet < octets) {
				result[currentOctet++] = (byte) (destination >> 8);
				if (currentOctet < octets) {
					result[currentOctet++] = (byte) destination;
				}
			}
		}
		return result;
	}

	/**
	 * Decodes Base64 data with removed line breaks.
	 *
	 * @param encoded
	 *     the string to decode
	 * @return the decoded data or an empty byte array
	 */
	public static final byte[] decodeLenient(String encoded) {
		int length = encoded.length();
		if (length == 0) {
			return new byte[0];
		}

		int endIndex = length - 1;
		int srcBegin = 0;
		// Leading and trailing non-alphabet chars are trimmed before the size is worked out.
		for (; srcBegin < endIndex && decodeTable[encoded.charAt(srcBegin) & 0xff] < 0; ++srcBegin) {
			// do nothing
		}
		while (endIndex > 0 && decodeTable[encoded.charAt(endIndex) & 0xff] < 0) {
			--endIndex;
		}

		// Count '=' padding at end
		int postskip = 0;
		if (encoded.charAt(endIndex) == '=') {
			postskip = encoded.charAt(endIndex - 1) == '=' ? 2 : 1;
		}

		length = endIndex - srcBegin + 1;

		// estimate with line breaks, but without too much overhead
		int lbSkip = 0;
		if (length > 76) {
			// length of a line is 76 + CRLF
			lbSkip = 2 * (encoded.charAt(76) == '\r' ? length / 78 : 0);
		}

		// Count octets inside chunk
		int octets = ((length - lbSkip) * 6 >> 3) - postskip;
		byte[] result = new byte[octets];

		int next = 0, i = srcBegin, currentOctet = 0, lineLen = 0;
		// holds decoded 24bit group
		int destination;

		next = octets / 3 * 3;

		while (currentOctet < next) {
			// Inner loop: turn 4 chars to 3 bytes
			destination = decodeTable[encoded.charAt(i++)] << 18 | decodeTable[encoded.charAt(i++)] << 12
				| decodeTable[encoded.charAt(i++)] << 6 | decodeTable[encoded.charAt(i++)];
			result[currentOctet] = (byte) (destination >> 16);
			++currentOctet;
			result[currentOctet] = (byte) (destination >> 8);
			++currentOctet;
			result[currentOctet] = (byte) destination;
			++currentOctet;
			// Outer loop: skip line break if present
			if (lbSkip > 0 && ++lineLen == 19) {
				i += 2;
				lineLen = 0;
			}
		}

		if (currentOctet < octets) {
			// Decode final <24bit group
			for (destination = 0, next = 0; i <= endIndex - postskip; ++i) {
				destination |= decodeTable[encoded.charAt(i)] << 18 - next * 6;
				++next;
			}
			for (i = 16; currentOctet < octets; ++currentOctet) {
				result[currentOctet] = (byte) (destination >> i);
				i -= 8;
			}
		}
		return result;
	}
}
