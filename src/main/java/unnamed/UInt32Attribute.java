/*
 * Carries one 32-bit value as an attribute, reading a fixed 4 bytes whatever the declared length.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Attribute containing a uint32 value
 */
public class UInt32Attribute extends Attribute {
	private int value;

	@Override
	public final boolean readFrom(ByteBuffer buffer) {
		value = buffer.getInt();
		return true;
	}

	@Override
	public final char writeTo(ByteBuffer buffer) {
		super.setLength((char) 4);
		super.writeHeader(buffer);
		buffer.putInt(value);
		// Size written: 4 header bytes plus the 4-byte value.
		return 8;
	}

	public final int getValue() {
		return value;
	}

	public final void setValue(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "<uint32 attribute 0x" + Integer.toHexString(type) + ", payload=0x" + Integer.toHexString(value) + ">";
	}
}
