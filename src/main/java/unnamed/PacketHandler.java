package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binary RPC over one connection, the same on the client and on the server. Every frame is written
 * big-endian (DataOutputStream):
 * <pre>
 *   int    length   bytes that follow this field: 7 + the payload
 *   short  word     slot &lt;&lt; 8 | type; 0 is a ping, 0xFFFF a login, slot 0xFF a server command
 *   int    id       id of a synchronous call, carried back by its reply; 0 on one-way frames
 *   byte   flags    SYNC, REPLY, REJECT, COMPRESSED, NULL
 *   byte[] payload
 * </pre>
 * A frame that is not a reply goes to ConnectionProtocol.handleInvocation, on the reading thread and
 * in order; for a SYNC frame the result goes back as the reply. A ping (word 0, no payload) is
 * answered here.
 */
public final class PacketHandler {
	private static final Logger LOG = LoggerFactory.getLogger(PacketHandler.class);

	/**
	 * Returned by handleInvocation to refuse a call; invoke returns it when the peer refused.
	 */
	public static final byte[] REJECTED = new byte[0];

	/** The sender waits for a reply. */
	static final byte SYNC = 1;
	/** A reply; its id names the call. */
	static final byte REPLY = 2;
	/** A reply that refuses the call. */
	static final byte REJECT = 4;
	/** The payload is gzip (as ActivityThemer.gzip packs the login); the receiver unpacks it. */
	static final byte COMPRESSED = 8;
	/** The payload is null rather than empty. */
	static final byte NULL = 16;
	/** Word of a login document. */
	static final short LOGIN = -1;
	/** Bytes of a frame after its length field, without the payload. */
	static final int HEADER = 7;

	/**
	 * How long a synchronous call waits for its reply, in ms.
	 */
	public long timeout = 30000L;

	private final BaseConnection connection;
	private final ConnectionProtocol protocol;
	private final AtomicInteger lastId = new AtomicInteger();
	private final Map<Integer, byte[][]> calls = new HashMap<Integer, byte[][]>();
	private volatile long lastActivity = System.currentTimeMillis();

	public PacketHandler(BaseConnection connection, ConnectionProtocol protocol) {
		this.connection = connection;
		this.protocol = protocol;
	}

	/**
	 * Sends one frame. A synchronous call blocks for the reply and returns its payload (empty when
	 * the peer returned none), REJECTED when the peer refused it, or null after the timeout or when
	 * the connection fails. A one-way frame returns null.
	 */
	public byte[] invoke(short word, byte[] data, boolean sync) {
		if (!sync) {
			write(word, 0, (byte) 0, data);
			return null;
		}
		int id = lastId.incrementAndGet();
		byte[][] reply = new byte[1][];
		synchronized (calls) {
			calls.put(id, reply);
		}
		try {
			if (!write(word, id, SYNC, data)) {
				return null;
			}
			long end = System.currentTimeMillis() + timeout;
			synchronized (reply) {
				for (long left = timeout; reply[0] == null && left > 0 && !connection.closed; left = end - System.currentTimeMillis()) {
					reply.wait(left);
				}
			}
			return reply[0];
		}
		catch (InterruptedException e) {
			LOG.info("Interrupted while waiting for reply {}", id);
			return null;
		}
		finally {
			synchronized (calls) {
				calls.remove(id);
			}
		}
	}

	/**
	 * True when no frame went either way for the connection's idle interval.
	 */
	public boolean isIdle() {
		boolean idle = System.currentTimeMillis() - lastActivity >= connection.idleTimeout;
		if (idle) {
			connection.onIdle();
		}
		return idle;
	}

	/**
	 * A client's first frame: its login document, gzip as getLoginPacket packs it.
	 */
	void sendLogin() throws IOException {
		send(LOGIN, 0, COMPRESSED, protocol.getLoginPacket());
	}

	/**
	 * Reads one frame and acts on it; false at the end of the stream.
	 */
	boolean receive(DataInputStream in) throws IOException {
		int length;
		try {
			length = in.readInt();
		}
		catch (EOFException e) {
			return false;
		}
		short word = in.readShort();
		int id = in.readInt();
		byte flags = in.readByte();
		byte[] data = null;
		if ((flags & NULL) == 0) {
			data = new byte[length - HEADER];
			in.readFully(data);
		}
		lastActivity = System.currentTimeMillis();
		if ((flags & REPLY) != 0) {
			byte[][] reply;
			synchronized (calls) {
				reply = calls.get(id);
			}
			// a reply that comes after its call timed out finds nobody waiting
			if (reply != null) {
				synchronized (reply) {
					reply[0] = (flags & REJECT) != 0 ? REJECTED : data != null ? data : new byte[0];
					reply.notifyAll();
				}
			}
			return true;
		}
		if ((flags & COMPRESSED) != 0) {
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream unpacked = new ByteArrayOutputStream(data.length * 2);
			byte[] chunk = new byte[4096];
			for (int n; (n = gzip.read(chunk)) >= 0; ) {
				unpacked.write(chunk, 0, n);
			}
			data = unpacked.toByteArray();
		}
		byte[] result = word == 0 && data == null ? null : protocol.handleInvocation(connection, word, data);
		if ((flags & SYNC) != 0) {
			send(word, id, result == REJECTED ? (byte) (REPLY | REJECT) : REPLY, result == REJECTED ? null : result);
		}
		return true;
	}

	/**
	 * Wakes the calls still waiting once the connection closes.
	 */
	void onClose() {
		synchronized (calls) {
			for (byte[][] reply : calls.values()) {
				synchronized (reply) {
					reply.notifyAll();
				}
			}
		}
	}

	private boolean write(short word, int id, byte flags, byte[] data) {
		try {
			send(word, id, flags, data);
			return true;
		}
		catch (IOException e) {
			connection.onError(e);
			return false;
		}
	}

	private void send(short word, int id, byte flags, byte[] data) throws IOException {
		DataOutputStream out = connection.output;
		synchronized (out) {
			out.writeInt(HEADER + (data == null ? 0 : data.length));
			out.writeShort(word);
			out.writeInt(id);
			out.writeByte(data == null ? flags | NULL : flags);
			if (data != null) {
				out.write(data);
			}
			out.flush();
		}
		lastActivity = System.currentTimeMillis();
	}
}
