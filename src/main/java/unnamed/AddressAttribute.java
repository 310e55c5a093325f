/*
 * Holds an IPv4 socket address as an attribute value. The value is a reserved zero byte, a family
 * byte, a 16-bit port and a 32-bit address, read from and written to a ByteBuffer after the
 * generic header.
 */
package unnamed;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AddressAttribute extends Attribute {
	private byte family;
	private char port;
	private int address;

	public AddressAttribute() {
		this.family = 1; // IPv4
	}

	@Override
	public final boolean readFrom(ByteBuffer buffer) {
		((Buffer) buffer).position(buffer.position() + 1);
		family = buffer.get();
		port = buffer.getChar();
		address = buffer.getInt();
		return true;
	}

	@Override
	public final char writeTo(ByteBuffer buffer) {
		super.setLength((char) 8);
		super.writeHeader(buffer);
		buffer.put((byte) 0);
		buffer.put(family);
		buffer.putChar(port);
		buffer.putInt(address);
		// 4 header bytes plus 8 value bytes.
		return (char) 12;
	}

	public final void setSocketAddress(InetSocketAddress address) {
		// Only IPv4 is accepted: an IPv6 address makes this cast throw ClassCastException.
		Inet4Address addr = (Inet4Address) address.getAddress();
		this.port = (char) address.getPort();
		this.address = AddressUtil.toInt(addr);
	}

	public final InetSocketAddress getSocketAddress() {
		// Rebuilds the address through AddressUtil; on Android SocketAddressCache may hand back an
		// already cached instance.
		return SocketAddressCache.getSocketAddress(AddressUtil.fromInt(address), port);
	}

	@Override
	public String toString() {
		return "<address attribute 0x" + Integer.toHexString(type) + ", payload=" + AddressUtil.formatInt(address) + ":"
				+ Integer.toString(port) + ">";
	}
}
