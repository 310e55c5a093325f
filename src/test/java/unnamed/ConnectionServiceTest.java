package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Flags;
import org.robolectric.util.ReflectionHelpers;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.Type;

/**
 * The client's ConnectionService against stand-in servers on loopback: which SRV target it dials,
 * what it does when the peer drops, and the frames of one account stream. DNS answers come from a
 * resolver of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectionServiceTest {
    static final String SRV_NAME = "_xmpp._tcp.messaging.example.";

    /** Answers SRV queries for SRV_NAME with its records and A queries under messaging.example. */
    static class Dns implements Resolver {
        final List<Record> srv = new ArrayList<Record>();
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        String unknownHost;

        @Override
        public Message send(Message query) {
            Record question = query.getQuestion();
            String name = question.getName().toString();
            asked.add(name + " " + Type.string(question.getType()));
            Message answer = new Message(query.getHeader().getID());
            answer.getHeader().setFlag(Flags.QR);
            answer.addRecord(question, Section.QUESTION);
            if (question.getType() == Type.SRV && name.equals(SRV_NAME) && !srv.isEmpty()) {
                for (Record record : srv) answer.addRecord(record, Section.ANSWER);
            } else if (question.getType() == Type.A && name.endsWith(".messaging.example.") && !name.equals(unknownHost)) {
                answer.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getLoopbackAddress()), Section.ANSWER);
            } else {
                answer.getHeader().setRcode(Rcode.NXDOMAIN);
            }
            return answer;
        }

        @Override
        public CompletionStage<Message> sendAsync(Message query) {
            return CompletableFuture.completedFuture(send(query));
        }

        @Override
        public CompletionStage<Message> sendAsync(Message query, Executor executor) {
            return sendAsync(query);
        }

        @Override public void setPort(int port) { }
        @Override public void setTCP(boolean flag) { }
        @Override public void setIgnoreTruncation(boolean flag) { }
        @Override public void setEDNS(int version, int payloadSize, int flags, List<EDNSOption> options) { }
        @Override public void setTSIGKey(TSIG key) { }
        @Override public void setTimeout(Duration timeout) { }
    }

    /** A stand-in server taking connections, the last one current, and recording the frames it receives. */
    class Server implements ConnectionProtocol, ConnectionErrorListener {
        final SSLServerSocket listener;
        final BlockingQueue<Object[]> frames = new LinkedBlockingQueue<Object[]>();
        volatile TlsConnection connection;

        Server() throws Exception {
            listener = tls.listen();
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            connection = new TlsConnection((SSLSocket) listener.accept(), scheduler, Server.this);
                            connection.start(true, new PacketHandler(connection, Server.this));
                        }
                    } catch (Exception e) {
                        // the listener was closed with nobody having dialled it
                    }
                }
            }.start();
        }

        Record srv(int priority, int weight, String target) throws Exception {
            return new SRVRecord(Name.fromString(SRV_NAME), DClass.IN, 300, priority, weight, listener.getLocalPort(), Name.fromString(target));
        }

        @Override
        public byte[] getLoginPacket() {
            return null;
        }

        @Override
        public byte[] handleInvocation(BaseConnection from, short word, byte[] data) {
            frames.add(new Object[] {word, data});
            return null;
        }

        @Override
        public void onConnectionError(BaseConnection from) {
        }

        void close() throws Exception {
            listener.close();
            if (connection != null) connection.close();
        }
    }

    final TaskScheduler scheduler = new TimerScheduler("connection-test");
    final Dns dns = new Dns();
    final List<Server> servers = new ArrayList<Server>();
    LoopbackTls tls;
    SSLContext previousTls;
    Resolver previousDns;
    ConnectionService service;

    @Before
    public void setUp() throws Exception {
        tls = new LoopbackTls();
        previousTls = SSLContext.getDefault();
        SSLContext.setDefault(tls.client);
        previousDns = Lookup.getDefaultResolver();
        Lookup.setDefaultResolver(dns);
        Lookup.getDefaultCache(DClass.IN).clearCache();
        // the run maps names through its hosts file; this test answers them with its own DNS
        ReflectionHelpers.setStaticField(DnsResolver.class, "enabled", true);
        service = new ConnectionService(scheduler, null);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        for (Server server : servers) server.close();
        scheduler.shutdown();
        Lookup.setDefaultResolver(previousDns);
        SSLContext.setDefault(previousTls);
        ReflectionHelpers.setStaticField(DnsResolver.class, "enabled", false);
    }

    Server server() throws Exception {
        Server server = new Server();
        servers.add(server);
        return server;
    }

    ManagedConnection activate() {
        ManagedConnection stream = service.openStream(CallHistoryRecord.forSipTktn("alice", "secret"));
        service.activateStream(stream);
        return stream;
    }

    static String loginOf(Server server) throws Exception {
        Object[] frame = server.frames.poll(20, TimeUnit.SECONDS);
        assertNotNull("no login reached the server", frame);
        assertEquals((short) -1, frame[0]);
        return new String((byte[]) frame[1], StandardCharsets.UTF_8);
    }

    @Test
    public void dialsByPriorityAndWeightAndMovesOnWhenThePeerDrops() throws Exception {
        Server low = server();
        Server heavy = server();
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int deadPort = closed.getLocalPort();
        closed.close();
        dns.srv.add(low.srv(10, 100, "low.messaging.example."));
        dns.srv.add(new SRVRecord(Name.fromString(SRV_NAME), DClass.IN, 300, 5, 0, deadPort, Name.fromString("dead.messaging.example.")));
        dns.srv.add(heavy.srv(5, 65535, "heavy.messaging.example."));

        activate();
        assertTrue(loginOf(heavy).contains("index=\"0\""));
        assertNull(low.frames.poll(200, TimeUnit.MILLISECONDS));

        heavy.connection.close();
        // the dead target comes next and fails, then the lower priority one takes the login
        assertTrue(loginOf(low).startsWith("<login"));
        assertTrue(dns.asked.indexOf("dead.messaging.example. A") < dns.asked.lastIndexOf("low.messaging.example. A"));
    }

    /** A server whose backlog is full: one more connect waits (15 s at most) for it. */
    static ServerSocket fullServer(List<Socket> waiting) throws Exception {
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            while (true) {
                Socket socket = new Socket();
                waiting.add(socket);
                socket.connect(full.getLocalSocketAddress(), 500);
            }
        } catch (SocketTimeoutException backlogFull) {
            // the last one waits
        }
        return full;
    }

    /** Starts activate() on a thread of its own. */
    Thread dialling() {
        Thread dialler = new Thread() {
            @Override
            public void run() {
                activate();
            }
        };
        dialler.start();
        return dialler;
    }

    /** Whether the thread still runs after the given time; the full server and its queue go then. */
    static boolean stillRuns(Thread thread, long millis, ServerSocket full, List<Socket> waiting) throws Exception {
        thread.join(millis);
        boolean runs = thread.isAlive();
        full.close();
        for (Socket socket : waiting) socket.close();
        return runs;
    }

    @Test
    public void aStalledConnectTimesOut() throws Exception {
        List<Socket> waiting = new ArrayList<Socket>();
        ServerSocket full = fullServer(waiting);
        dns.srv.add(new SRVRecord(Name.fromString(SRV_NAME), DClass.IN, 300, 0, 0, full.getLocalPort(), Name.fromString("full.messaging.example.")));
        // the service's timers fire within 300 ms, its 30 s connect timeout too
        service = new ConnectionService(new TaskScheduler() {
            @Override public void shutdown() { scheduler.shutdown(); }
            @Override public void schedule(CancellableTask task) { scheduler.schedule(task); }
            @Override public void scheduleAfter(CancellableTask task, long delay, boolean repeat) { scheduler.scheduleAfter(task, Math.min(delay, 300L), repeat); }
        }, null);
        assertFalse("the connect outlives its timeout", stillRuns(dialling(), 10000, full, waiting));
    }

    @Test
    public void anotherAccountOpensItsStreamWhileTheNextCandidateIsDialled() throws Exception {
        List<Socket> waiting = new ArrayList<Socket>();
        ServerSocket full = fullServer(waiting);
        // the stalled server is the next candidate, after a first one that refuses
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        dns.srv.add(new SRVRecord(Name.fromString(SRV_NAME), DClass.IN, 300, 0, 0, closed.getLocalPort(), Name.fromString("dead.messaging.example.")));
        closed.close();
        dns.srv.add(new SRVRecord(Name.fromString(SRV_NAME), DClass.IN, 300, 1, 0, full.getLocalPort(), Name.fromString("full.messaging.example.")));
        dialling();
        for (int i = 0; i < 1000 && !dns.asked.contains("full.messaging.example. A"); i++) Thread.sleep(10);
        Thread other = new Thread() {
            @Override
            public void run() {
                service.openStream(CallHistoryRecord.forSipTktn("bob", "secret"));
            }
        };
        other.start();
        assertFalse("the dialling holds the service", stillRuns(other, 5000, full, waiting));
    }

    @Test
    public void followsARedirectToANameGivenWithItsAddress() throws Exception {
        Server server = server();
        dns.srv.add(server.srv(0, 0, "one.messaging.example."));
        activate();
        loginOf(server);
        server.connection.getHandler().invoke((short) -100, "two.messaging.example.|127.0.0.1/k7".getBytes(StandardCharsets.UTF_8), false);
        // the name alone is what TLS checks the server's certificate against
        assertTrue(loginOf(server).contains("key=\"k7\""));
    }

    @Test
    public void fallsBackToTheFixedHostWithoutSrvRecords() throws Exception {
        dns.unknownHost = "xmpp4.messaging.example.";
        activate();
        assertTrue(dns.asked.contains(SRV_NAME + " SRV"));
        assertTrue(dns.asked.contains("xmpp4.messaging.example. A"));
        assertEquals(5222, new SrvRecord(Name.fromString(SRV_NAME), Name.fromString("xmpp4.messaging.example.")).getPort());
    }

    @Test
    public void streamFramesRoundTrip() throws Exception {
        Server server = server();
        dns.srv.add(server.srv(0, 0, "one.messaging.example."));
        ManagedConnection stream = activate();
        loginOf(server);
        final BlockingQueue<XmlElement> messages = new LinkedBlockingQueue<XmlElement>();
        stream.registerHandler("message", new StanzaListener() {
            @Override
            public void handle(XmlElement element) {
                messages.add(element);
            }
        });

        // a compressed stanza for slot 0: type 1 + 10
        server.connection.getHandler().invoke((short) 11, gzip("<message from=\"bob\"><body>hi</body></message>"), false);
        XmlElement message = messages.poll(10, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("bob", message.attributes.get("from"));
        assertEquals("hi", message.getChildText("body"));

        // a stanza the client sends goes out on its slot as type 1
        stream.sendPacket("<presence/>", (byte) 1);
        Object[] frame = server.frames.poll(10, TimeUnit.SECONDS);
        assertEquals((short) 0x0001, frame[0]);
        assertEquals("<presence/>", new String((byte[]) frame[1], StandardCharsets.UTF_8));

        // closing the account's stream closes its slot
        service.deactivateStream(stream);
        frame = server.frames.poll(10, TimeUnit.SECONDS);
        assertEquals((short) 0x00ff, frame[0]);
        assertNull(frame[1]);
    }

    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return bytes.toByteArray();
    }
}
