// Part of the stand-in for the app's own backend (see Backend): the framed TLS connection. Each
// accepted socket is carried by the app's own TlsConnection and PacketHandler in server mode, so
// the frames are the app's, written once.
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import unnamed.BaseConnection;
import unnamed.ConnectionErrorListener;
import unnamed.ConnectionProtocol;
import unnamed.MessageUtils;
import unnamed.PacketHandler;
import unnamed.TaskScheduler;
import unnamed.TimerScheduler;
import unnamed.TlsConnection;
import unnamed.XmlElement;

/** Listens for the app's connections and keeps the ones open. */
final class Framed {
	static final Charset UTF8 = Charset.forName("UTF-8");
	/** Server commands (slot 0xFF) the app handles. */
	static final short STATUS_TEXT = -102, GEO = -101, CONFIG_PUSH = -110;
	/** Control words of the client: login, state update, tracking events. */
	static final short LOGIN = -1, UPDATE = -2, EVENTS = -3;

	final Backend backend;
	final TaskScheduler scheduler = new TimerScheduler("stub-backend");
	final List<Client> clients = new CopyOnWriteArrayList<Client>();
	private final SSLServerSocket listener;

	Framed(Backend backend, SSLContext tls, int port) throws IOException {
		this.backend = backend;
		listener = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(Backend.HOST));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "stub-backend-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				SSLSocket socket = (SSLSocket) listener.accept();
				Client client = new Client(socket);
				clients.add(client);
				client.connection.start(true, client.handler);
			} catch (SocketException e) {
				return;
			} catch (IOException e) {
				Backend.LOG.warn("Cannot accept a connection", e);
			}
		}
	}

	void close() {
		try {
			listener.close();
		} catch (IOException e) {
			Backend.LOG.info("Closing the listener failed", e);
		}
		for (Client client : clients) {
			client.connection.close();
		}
		clients.clear();
		scheduler.shutdown();
	}

	/** The streams of an account on every open connection. */
	List<Stream> streamsOf(Store.Account account) {
		List<Stream> found = new ArrayList<Stream>();
		for (Client client : clients) {
			for (Stream stream : client.streams()) {
				if (stream.account == account) {
					found.add(stream);
				}
			}
		}
		return found;
	}

	/** One slot of a connection: an account's stream, bound once its login was accepted. */
	final class Stream {
		final Client client;
		final int slot;
		final XmlElement config;
		Store.Account account;
		String jid;

		Stream(Client client, int slot, XmlElement config) {
			this.client = client;
			this.slot = slot;
			this.config = config;
		}

		void push(String xml) {
			client.push(slot, xml);
		}

		void push(XmlElement xml) {
			client.push(slot, xml.toString());
		}
	}

	/** One connection of the app. */
	final class Client implements ConnectionProtocol, ConnectionErrorListener {
		final TlsConnection connection;
		final PacketHandler handler;
		private final Map<Integer, Stream> streams = new TreeMap<Integer, Stream>();
		/** Elemental slots (-2 and below) this connection announced. */
		final Set<Integer> elementals = new TreeSet<Integer>();
		/** Attributes of the last login document (device, state, keep-alive, geo...). */
		volatile Map<String, String> login;

		Client(SSLSocket socket) throws IOException {
			connection = new TlsConnection(socket, scheduler, this);
			handler = new PacketHandler(connection, this);
		}

		synchronized Collection<Stream> streams() {
			return new ArrayList<Stream>(streams.values());
		}

		synchronized Stream stream(int slot) {
			return streams.get(slot);
		}

		synchronized void putStream(Stream stream) {
			streams.put(stream.slot, stream);
		}

		/** The first signed-in account of this connection; elemental stanzas act for it. */
		synchronized Store.Account account() {
			for (Stream stream : streams.values()) {
				if (stream.account != null) {
					return stream.account;
				}
			}
			return null;
		}

		/** A bare stanza for a slot, compressed as the app does when that saves bytes. */
		void push(int slot, String xml) {
			byte[] data = xml.getBytes(UTF8);
			int type = xml.startsWith("<message") || xml.startsWith("<presence") ? 1 : 2;
			if (data.length > 2048) {
				byte[] packed = MessageUtils.compress(data);
				if (packed.length < data.length) {
					data = packed;
					type += 10;
				}
			}
			handler.invoke((short) (slot << 8 & 0xff00 | type), data, false);
		}

		/** A server command (slot 0xFF). */
		void command(short word, byte[] data) {
			handler.invoke(word, data, false);
		}

		@Override
		public byte[] getLoginPacket() {
			return null;
		}

		@Override
		public byte[] handleInvocation(BaseConnection from, short word, byte[] data) throws IOException {
			try {
				switch (word) {
				case LOGIN:
					backend.stanzas.login(this, Xml.parse(new String(data, UTF8)));
					return null;
				case UPDATE:
					backend.stanzas.update(this, Xml.parse(new String(data, UTF8)));
					return null;
				case EVENTS:
					synchronized (backend.store) {
						backend.store.events.add(new String(data, UTF8));
					}
					return null;
				default:
					break;
				}
				int slot = (byte) (word >> 8);
				int type = (byte) word;
				if (type == -1) {
					closeSlot(slot);
					return null;
				}
				if (data == null) {
					return null;
				}
				if (type == 11 || type == 12) {
					data = MessageUtils.decompress(data);
				}
				String text = new String(data, UTF8);
				for (XmlElement stanza : Xml.parseAll(text)) {
					backend.stanzas.handle(this, slot, stanza);
				}
			} catch (RuntimeException e) {
				Backend.LOG.warn("Cannot handle frame {} from {}", word, connection, e);
			} catch (IOException e) {
				Backend.LOG.warn("Cannot read frame {} from {}", word, connection, e);
			}
			return null;
		}

		private void closeSlot(int slot) {
			Stream stream;
			synchronized (this) {
				stream = streams.remove(slot);
				elementals.remove(slot);
			}
			if (stream != null && stream.account != null) {
				backend.stanzas.offline(stream);
			}
		}

		@Override
		public void onConnectionError(BaseConnection broken) {
			clients.remove(this);
			for (Stream stream : streams()) {
				closeSlot(stream.slot);
			}
		}
	}
}
