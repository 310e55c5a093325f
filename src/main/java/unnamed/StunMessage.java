/*
 * Parses and builds STUN-style messages: a 20-byte big-endian header of type, body length, magic
 * cookie and 12-byte transaction ID, followed by type-length-value attributes. parse maps known
 * attribute types to byte-string, address or uint32 attributes and skips the rest. write emits the
 * header and attributes, then patches the length. At most one attribute per type is kept, and
 * createResponse builds a reply sharing the request's cookie and transaction ID.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// packet structure :
// |0 1|2 3| 4 5 6 7 8  9 10 11 12 13 14 15|
// |-------|-------------------------------|
// |Type   |Message Length                 |
// |-------------------------------|-------|
// |Magic cookie                   |T      |
// |               Transaction ID  |       |
// |                               |       |
// |-------------------------------|-------|
// |Attribute 0                    |A0     |
// |                               |       |
// |-------------------------------|-------|
// |Attribute 1                    |A1     |
// | ...                           |...    |
// |-------------------------------|-------|
// |Attribute n                    |An     |
// |                               |       |

public class StunMessage {
	private static final Logger logger = LoggerFactory.getLogger(StunMessage.class);

	private char messageType;
	private char messageLength;
	private int magicCookie;
	private final byte[] transactionId = new byte[12];
	private final List<Attribute> attributes = new ArrayList<Attribute>(16);

	public final boolean parse(ByteBuffer buffer) {
		boolean success = false;
		buffer.order(ByteOrder.BIG_ENDIAN);
		try {
			messageType = buffer.getChar();
			messageLength = buffer.getChar();

			// The body may not exceed 0x578 bytes. After the 4 bytes already read, exactly 16 +
			// length must remain; e.g. a 12-byte body needs a 32-byte buffer in all.
			if (messageLength > 0x578 || buffer.remaining() != 16 + messageLength) {
				return success;
			}

			magicCookie = buffer.getInt();
			buffer.get(transactionId);
			// Cleared only once the header checks pass; an early false return keeps the previous
			// attributes.
			attributes.clear();

			while (buffer.remaining() > 0) {
				final char type = buffer.getChar();
				final char length = buffer.getChar();
				// A declared length beyond what remains ends the parse with false. A cut-off
				// attribute header throws BufferUnderflowException, which is caught below.
				if (length > buffer.remaining()) {
					return success;
				}

				final Attribute a;
				switch (type) {
					case 0:
					case 0x0006:
					case 0x0007:
					case 0x0009:
					case 0x000F:
					case 0x0013: { // String, byte[], whatever
						ByteStringAttribute bsa = new ByteStringAttribute();
						a = bsa;
					}
					break;

					case 0x0001:
					case 0x0011:
					case 0x0012: {
						a = new AddressAttribute();
					}
					break;

					case 0x000D:
					case 0x8001:
					case 0x8005: {
						a = new UInt32Attribute();
					}
					break;

					default:
						a = null;
						break;
				}

				if (a != null) {
					a.setType(type);
					a.setLength(length);
					a.readFrom(buffer);
					// addAttribute replaces an attribute of the same type, so when a type repeats,
					// the last one wins.
					addAttribute(a);
				} else {
					// unknown attribute: skip its value
					((Buffer) buffer).position(buffer.position() + length);
				}
			}

			success = true;
		} catch (BufferUnderflowException bue) {
			success = false;
		}

		return success;
	}

	public final void write(ByteBuffer buffer) {
		buffer.putChar(messageType);
		// Position of the length field, written back once attribute sizes are known, e.g. a
		// 12-byte address plus an 8-byte uint32 give 20. write uses the buffer's current byte
		// order, which is big-endian for a new ByteBuffer.
		int position = buffer.position();
		buffer.putChar((char) 0); // empty, set later
		buffer.putInt(magicCookie);
		buffer.put(transactionId);

		messageLength = 0;
		for (Attribute a : attributes) {
			messageLength += a.writeTo(buffer);
		}

		// update message length
		buffer.putChar(position, messageLength);
	}

	public final char getMessageType() {
		return this.messageType;
	}

	public final void setMessageType(char type) {
		this.messageType = type;
	}

	public final <T extends Attribute> T getAttribute(final char type, final Class<T> theClass) {
		for (final Attribute attribute : attributes) {
			if (attribute.type != type) {
				continue;
			}

			// Only the first attribute of the type is checked, and its class must equal theClass
			// exactly; any other class gives null.
			return attribute.getClass() == theClass ? (T) attribute : null;
		}

		return null;
	}

	public final StunMessage createResponse(InetSocketAddress originator) {
		StunMessage response = new StunMessage();
		// The response type is the request type plus 0x100, e.g. 0x0001 becomes 0x0101. Copying
		// the cookie and ID lets matches() pair reply and request.
		response.messageType = (char) (messageType + 0x100);
		response.magicCookie = magicCookie;
		System.arraycopy(transactionId, 0, response.transactionId, 0, transactionId.length);

		// fill with actual data
		ByteStringAttribute bsa;

		bsa = getAttribute((char) 0x0006, ByteStringAttribute.class);
		if (bsa != null) {
			response.addAttribute(bsa);
		}

		bsa = getAttribute((char) 0x0007, ByteStringAttribute.class);
		if (bsa != null) {
			response.addAttribute(bsa);
		}

		// add corresponding mapped address
		AddressAttribute aa = new AddressAttribute();
		aa.setType((char) 0x0001);
		// originator must be IPv4, since setSocketAddress casts to Inet4Address.
		aa.setSocketAddress(originator);
		response.addAttribute(aa);

		return response;
	}

	public final void addAttribute(final Attribute a) {
		char targetType = a.getType();
		int count = attributes.size();
		for (int i = 0; i < count; ++i) {
			if (attributes.get(i).type == targetType) {
				attributes.set(i, a);
				return;
			}
		}

		attributes.add(a);
	}

	@Override
	public String toString() {
		return "stun message, 0x" + Integer.toHexString(messageType) + ", magic cookie = 0x" + Integer.toHexString(magicCookie)
			+ ", length=" + (int) messageLength + ", attributes=\n" + attributes + '\n';
	}

	/**
	 * Message types are not compared.
	 */
	public final boolean matches(StunMessage other) {
		if (magicCookie != other.magicCookie) {
			return false;
		}

		return Arrays.equals(transactionId, other.transactionId);
	}

	public final void randomizeTransactionId() {
		StringUtils.fillRandom(transactionId);
	}

	public static StunMessage create(final char messageType) {
		StunMessage message = new StunMessage();
		message.messageType = messageType;
		message.magicCookie = 0x2112A442;
		StringUtils.fillRandom(message.transactionId);
		return message;
	}

	public final void setMagicCookie(int magic) {
		this.magicCookie = magic;
	}
}
