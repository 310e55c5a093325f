/*
 * Stores an attribute value as raw bytes, converting to and from strings through StringUtils, with
 * content-based equality and a cached hash.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Attribute containing a byte string, ASCII string, hard to say...
 */
public class ByteStringAttribute extends Attribute {
	private byte[] value;
	private int hash;
	private boolean hashValid;

	@Override
	public final boolean readFrom(ByteBuffer buffer) {
		// The length must already be set from the header; the value takes exactly that many bytes.
		value = new byte[length];
		buffer.get(value);
		hashValid = false;
		return true;
	}

	@Override
	public final char writeTo(ByteBuffer buffer) {
		// The header length is taken from the current array, so setValue or setString need no
		// separate setLength call.
		length = (char) value.length;
		super.writeHeader(buffer);
		buffer.put(value);
		return (char) (4 + value.length);
	}

	public final String getString() {
		return StringUtils.fromBytes(value);
	}

	public final void setString(String string) {
		value = StringUtils.toBytes(string);
		hashValid = false;
	}

	public final void setValue(byte[] value) {
		// The array is kept as given, not copied.
		this.value = value;
		hashValid = false;
	}

	public final byte[] getValue() {
		return this.value;
	}

	@Override
	public synchronized int hashCode() {
		// The hash is the sum of the unsigned bytes, e.g. {0x01, 0xFF} gives 1 + 255 = 256. It is
		// recomputed only after the value changes.
		if (!hashValid) {
			hash = 0;
			for (int i = 0; i < value.length; ++i) {
				hash += (value[i] & 0xFF);
			}
			hashValid = true;
		}
		return hash;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof ByteStringAttribute)) {
			return false;
		}
		ByteStringAttribute bsa = (ByteStringAttribute) other;
		// The attribute type is not compared, only the bytes.
		return Arrays.equals(value, bsa.value);
	}

	@Override
	public String toString() {
		return "<byte string attribute 0x" + Integer.toHexString(type) + ", payload=" + getString() + ">";
	}
}
