package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Frames between a client and a server TlsConnection over loopback, each end with its own
 * PacketHandler, as the app and the stand-in server use them.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FramingTest {
    static final short ECHO = 0x0102, REFUSE = 0x0103, SLOW = 0x0104;

    /** One end: answers calls and records them and its connection errors. */
    static class End implements ConnectionProtocol, ConnectionErrorListener {
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
        final BlockingQueue<BaseConnection> errors = new LinkedBlockingQueue<BaseConnection>();
        byte[] login;

        @Override
        public byte[] getLoginPacket() {
            return login;
        }

        @Override
        public byte[] handleInvocation(BaseConnection connection, short word, byte[] data) {
            calls.add(new Object[] {word, data});
            switch (word) {
            case ECHO:
                return ("re:" + new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            case REFUSE:
                return PacketHandler.REJECTED;
            case SLOW:
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return data;
            default:
                return null;
            }
        }

        @Override
        public void onConnectionError(BaseConnection connection) {
            errors.add(connection);
        }
    }

    final TaskScheduler scheduler = new TimerScheduler("framing-test");
    final End client = new End();
    final End server = new End();
    TlsConnection clientConnection;
    TlsConnection serverConnection;
    PacketHandler clientHandler;

    @Before
    public void connect() throws Exception {
        LoopbackTls tls = new LoopbackTls();
        final SSLServerSocket listener = tls.listen();
        // the server end is accepted on its own thread, since the client's login write waits for
        // the handshake
        FutureTask<TlsConnection> accepted = new FutureTask<TlsConnection>(new Callable<TlsConnection>() {
            @Override
            public TlsConnection call() throws Exception {
                TlsConnection connection = new TlsConnection((SSLSocket) listener.accept(), scheduler, server);
                connection.start(true, new PacketHandler(connection, server));
                return connection;
            }
        });
        new Thread(accepted).start();
        client.login = gzip("<login no-beast=\"x\"/>");
        SSLSocket socket = (SSLSocket) tls.client.getSocketFactory().createSocket("localhost", listener.getLocalPort());
        TlsHelper.configure(socket, TlsProfile.ELDERIX_CLIENT);
        clientConnection = new TlsConnection(socket, scheduler, client);
        clientHandler = new PacketHandler(clientConnection, client);
        clientConnection.start(false, clientHandler);
        serverConnection = accepted.get(10, TimeUnit.SECONDS);
        listener.close();
    }

    @After
    public void close() {
        clientConnection.close();
        serverConnection.close();
        scheduler.shutdown();
    }

    @Test
    public void loginArrivesUnpacked() throws Exception {
        Object[] call = server.calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        assertEquals((short) -1, call[0]);
        assertEquals("<login no-beast=\"x\"/>", new String((byte[]) call[1], StandardCharsets.UTF_8));
    }

    @Test
    public void syncInvokeGetsItsReply() throws Exception {
        byte[] reply = clientHandler.invoke(ECHO, "hello".getBytes(StandardCharsets.UTF_8), true);
        assertEquals("re:hello", new String(reply, StandardCharsets.UTF_8));
    }

    @Test
    public void refusedCallReturnsRejected() {
        assertSame(PacketHandler.REJECTED, clientHandler.invoke(REFUSE, new byte[] {1}, true));
    }

    @Test
    public void pingIsAnsweredByTheHandler() throws Exception {
        assertArrayEquals(new byte[0], clientHandler.invoke((short) 0, null, true));
        server.calls.poll(10, TimeUnit.SECONDS); // the login
        assertNull(server.calls.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void closedSlotArrivesWithoutPayload() throws Exception {
        clientHandler.invoke((short) (3 << 8 | 0xff), null, false);
        server.calls.poll(10, TimeUnit.SECONDS); // the login
        Object[] call = server.calls.poll(10, TimeUnit.SECONDS);
        assertEquals((short) 0x03ff, call[0]);
        assertNull(call[1]);
    }

    @Test
    public void lateReplyTimesOut() {
        clientHandler.timeout = 300L;
        assertNull(clientHandler.invoke(SLOW, new byte[] {2}, true));
    }

    @Test
    public void droppedPeerIsReported() throws Exception {
        serverConnection.close();
        assertSame(clientConnection, client.errors.poll(10, TimeUnit.SECONDS));
        assertNull(clientHandler.invoke(ECHO, new byte[] {3}, true));
    }

    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return bytes.toByteArray();
    }
}
