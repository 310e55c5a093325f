package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.elderix.intandroid.ElderixApplication;

/**
 * An account world holds the modules the service looks up, and a module's IQ gets its reply
 * through the stream's IqRouter.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleIqTest {

    /** A bound stream that keeps what it sends and parses what the test feeds it. */
    static final class Loop extends XmppConnection {
        final BlockingQueue<String> sent = new LinkedBlockingQueue<String>();

        Loop() {
            super(new TimerScheduler("module-iq-test"));
            config = CallHistoryRecord.forSipTktn("alice", "secret");
            connected = true;
            ensureParser();
            receive("<stream:stream>");
        }

        void receive(String xml) {
            processBuffer(ByteBuffer.wrap(xml.getBytes(StandardCharsets.UTF_8)));
        }

        @Override public void connect(CallHistoryRecord record) {}
        @Override protected void onError(Exception e) {}
        @Override protected void onBind(String jid) {}
        @Override public void sendBytes(byte[] data, byte type) { sent.add(new String(data, StandardCharsets.UTF_8)); }
        @Override protected void onStreamError(String error) {}
        @Override public void disconnect() {}
        @Override protected void restartStream() {}
        @Override protected void onStreamReady() {}
        @Override public String getBoundJid() { return "alice@messaging.example/phone"; }
        @Override protected void handleDisconnect() {}
        @Override public InetSocketAddress getRemoteAddress() { return null; }
    }

    @Test
    public void worldModulesAndIqReply() throws Exception {
        ReflectionHelpers.setStaticField(ElderixApplication.class, "appContext", RuntimeEnvironment.getApplication());
        Loop stream = new Loop();
        BaseWorld world = new BaseWorld(null);
        world.setConnection(stream);
        assertNotNull(world.getFeature(PresenceFeature.class));
        assertNotNull(world.getModule(ContactNameUpdater.class));
        assertNotNull(world.getModule(RelayService.class));

        world.addModule(new CreditManager(stream));
        final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        world.getModule(CreditManager.class).lookupUser("+15550100", new ReportCallback() {
            @Override
            public void accept(String productId, String payload) {
                answers.add(productId + " " + payload);
            }
        }, null);
        XmlElement iq = StanzaParser.parse(stream.sent.poll(10, TimeUnit.SECONDS));
        assertEquals("get", iq.attributes.get("type"));
        assertTrue(iq.toString().contains("tktn:alice"));

        stream.receive("<iq type=\"result\" id=\"" + iq.attributes.get("id") + "\"><m><i>sku7</i><s>net</s><n>bob</n></m></iq>");
        assertEquals("sku7 bob@net", answers.poll(10, TimeUnit.SECONDS));
    }
}
