/*
 * Collects chars in a growable buffer and returns them as a String or as big-endian UTF-16 bytes.
 */
package unnamed;

public final class CharWriter {
	private char[] chars;
	/**
	 * Number of chars written; only chars below this index are valid.
	 */
	int length;

	public CharWriter() {
		chars = new char[32];
	}

	public final void append(final char b) {
		ensureCapacity(1);
		chars[length++] = b;
	}

	public final void appendTo(final CharWritable stream) {
		// Reserves room for two chars before the stream gets the buffer and current length, then
		// counts two chars as written.
		ensureCapacity(2);
		stream.writeChars(chars, length);
		length += 2;
	}

	public final void appendChars(final char[] buffer, final int start, final int end) {
		ensureCapacity(end - start);
		System.arraycopy(buffer, start, chars, length, end - start);
		length += end - start;
	}

	private void ensureCapacity(final int capacityDelta) {
		// Grows to double the old size, or to twice the delta if the delta is larger: a 32-char
		// buffer asked for 40 more becomes 80.
		if (length + capacityDelta > chars.length) {
			final char[] retVal = chars;
			if (capacityDelta > retVal.length) {
				chars = new char[capacityDelta * 2];
			} else {
				chars = new char[retVal.length << 1];
			}
			System.arraycopy(retVal, 0, chars, 0, retVal.length);
		}
	}

	public final byte[] toUtf16Bytes() {
		int pos = 0;
		// Two bytes per char, high byte first, so 'A' gives 0x00, 0x41.
		final byte[] data = new byte[length << 1];
		for (int i = 0; i < length; ++i) {
			data[pos++] = (byte) (chars[i] >> 8);
			data[pos++] = (byte) (chars[i] & 0xFF);
		}
		return data;
	}

	@Override public final String toString() {
		return new String(chars, 0, length);
	}

	public final char charAt(final int index) {
		if (index >= length)
			throw new IndexOutOfBoundsException();
		return chars[index];
	}
}
