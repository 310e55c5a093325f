/*
 * Base for type-length-value attributes: subclasses decode a value after the caller has set type
 * and length, and encode one after writeHeader emits the 4-byte header.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Generic attribute : type + length + value
 */
public abstract class Attribute {
	protected char type;
	protected char length;

	public final char getType() {
		return this.type;
	}

	public final void setType(char type) {
		this.type = type;
	}

	public abstract boolean readFrom(ByteBuffer buffer);

	public abstract char writeTo(ByteBuffer buffer);

	protected final char writeHeader(ByteBuffer buffer) {
		buffer.putChar(type);
		buffer.putChar(length);
		return 4;
	}

	public final void setLength(char length) {
		this.length = length;
	}
}
