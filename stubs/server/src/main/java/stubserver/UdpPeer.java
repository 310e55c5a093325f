// Part of the stand-in for the app's own backend (see Backend): the media end of a call peer and
// the STUN server named in the relay answers. It answers STUN binding requests (RFC 3489 style,
// as the app's StunChannel and connectivity checks send them) with the sender's address, and
// echoes RTP back, noting the DTMF events (RFC 4733) it sees.
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** One UDP socket on loopback with its reading thread. */
final class UdpPeer {
	/** Hears the DTMF digits of a call. */
	interface DigitListener {
		void onDigit(char digit);
	}

	private static final String DIGITS = "0123456789*#ABCD";

	final DatagramSocket socket;
	final String username = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	final String password = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	/** RTP packets received, and the DTMF digits among them in order. */
	volatile int rtpPackets;
	private final StringBuilder digits = new StringBuilder();
	private final Set<Long> digitTimestamps = new HashSet<Long>();
	/** Told each new DTMF digit, or null. */
	volatile DigitListener digitListener;

	UdpPeer(String name) throws SocketException {
		try {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(Backend.HOST), 0));
		} catch (IOException e) {
			throw (SocketException) new SocketException("Cannot bind " + name).initCause(e);
		}
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				read();
			}
		}, name);
		reader.setDaemon(true);
		reader.start();
	}

	int port() {
		return socket.getLocalPort();
	}

	synchronized String digits() {
		return digits.toString();
	}

	void close() {
		socket.close();
	}

	private void read() {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				byte[] reply = answer(buffer, packet.getLength(), (InetSocketAddress) packet.getSocketAddress());
				if (reply != null) {
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				if (!socket.isClosed()) {
					Backend.LOG.info("UDP peer {} failed", socket.getLocalSocketAddress(), e);
				}
				return;
			}
		}
	}

	/** The whole attribute (type, length, value) of this type in a STUN message, or null. */
	private static byte[] attribute(byte[] data, int length, int type) {
		for (int at = 20; at + 4 <= length; ) {
			int size = (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF;
			if (((data[at] & 0xFF) << 8 | data[at + 1] & 0xFF) == type && at + 4 + size <= length) {
				byte[] attribute = new byte[4 + size];
				System.arraycopy(data, at, attribute, 0, attribute.length);
				return attribute;
			}
			at += 4 + size;
		}
		return null;
	}

	private byte[] answer(byte[] data, int length, InetSocketAddress sender) {
		if (length >= 20 && data[0] == 0 && data[1] == 1) {
			// binding request: same cookie and transaction id, MAPPED-ADDRESS of the sender, and the
			// USERNAME of a connectivity check back, which the app matches to its check
			byte[] username = attribute(data, length, 0x0006);
			int extra = username == null ? 0 : username.length;
			byte[] reply = new byte[20 + 12 + extra];
			reply[0] = 1;
			reply[1] = 1;
			reply[2] = (byte) ((12 + extra) >> 8);
			reply[3] = (byte) (12 + extra);
			System.arraycopy(data, 4, reply, 4, 16);
			reply[20 + 1] = 1;
			reply[20 + 3] = 8;
			reply[20 + 5] = 1;
			reply[20 + 6] = (byte) (sender.getPort() >> 8);
			reply[20 + 7] = (byte) sender.getPort();
			System.arraycopy(sender.getAddress().getAddress(), 0, reply, 20 + 8, 4);
			if (username != null) {
				System.arraycopy(username, 0, reply, 32, extra);
			}
			return reply;
		}
		if (length >= 12 && (data[0] & 0xC0) == 0x80) {
			rtpPackets++;
			int csrc = data[0] & 0x0F;
			int payload = 12 + 4 * csrc;
			int payloadType = data[1] & 0x7F;
			if (payloadType != 0 && length - payload == 4 && (data[payload + 1] & 0x80) != 0) {
				long timestamp = (data[4] & 0xFFL) << 24 | (data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | data[7] & 0xFF;
				int event = data[payload] & 0xFF;
				boolean added;
				synchronized (this) {
					added = event < DIGITS.length() && digitTimestamps.add(timestamp);
					if (added) {
						digits.append(DIGITS.charAt(event));
					}
				}
				DigitListener listener = digitListener;
				if (added && listener != null) {
					listener.onDigit(DIGITS.charAt(event));
				}
				return null;
			}
			byte[] echo = new byte[length];
			System.arraycopy(data, 0, echo, 0, length);
			return echo;
		}
		return null;
	}
}
