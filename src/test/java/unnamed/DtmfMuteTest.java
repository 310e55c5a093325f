package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elderix.intandroid.ElderixApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Keypad digits and mute reach the call: digits go to its media in order (as RFC 4733 events on
 * the wire), mute goes to its audio route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DtmfMuteTest.App.class)
public class DtmfMuteTest {

    /** The app's Application without its start-up work. */
    public static class App extends ElderixApplication {
        @Override
        public void onCreate() {
            ReflectionHelpers.setStaticField(ElderixApplication.class, "appContext", this);
        }
    }

    private final CallSessionHandler calls = new CallSessionHandler(new CallTestStream());

    /** The media of the call, keeping the DTMF codes it is given. */
    static final class Media extends CallComponent {
        final List<Integer> digits = new ArrayList<Integer>();

        Media(Call call) {
            super(call);
        }

        @Override protected void start() {}
        @Override public void stop() {}
        @Override public void setGain(int digit) { digits.add(digit); }
        @Override public void setCallback(AudioSettings audioSettings) {}
    }

    /** The port of the selected remote candidate: what the call puts on the wire. */
    static final class PeerPort extends IcePort {
        final List<ByteBuffer> sent = new ArrayList<ByteBuffer>();

        PeerPort() {
            super(new LocalAddress(new InetSocketAddress("127.0.0.1", 0)), null, new ReentrantLock());
        }

        @Override protected void open() {}
        @Override public void setRunning(boolean running) {}
        @Override protected void startKeepAlive() {}

        @Override
        protected void handleData(InetSocketAddress to, ByteBuffer data) {
            ByteBuffer copy = ByteBuffer.allocate(data.remaining());
            copy.put(data.duplicate()).flip();
            sent.add(copy);
        }
    }

    @Test
    public void digitsReachTheCallsMediaInOrderAndWaitForIt() {
        Call call = new Call(calls, GoogleSessionFormat.INSTANCE, "s1");
        call.sendDtmf(3);
        assertEquals(Arrays.asList(3), call.pendingDtmf);

        Media media = new Media(call);
        call.audioStream = media;
        call.pendingDtmf.clear();
        call.sendDtmf(7);
        assertEquals("a stream not started yet takes no digit", Arrays.asList(7), call.pendingDtmf);
        call.pendingDtmf.clear();
        call.dtmfReady = true;
        call.sendDigits("5*#,x");
        assertEquals(Arrays.asList(5, 10, 11, 20), media.digits);
    }

    @Test
    public void digitGoesOutAsTelephoneEventPackets() throws Exception {
        Call call = new Call(calls, GoogleSessionFormat.INSTANCE, "s2");
        CallListener listener = new CallListener("test", new CallRef(call), new TurnRelayProvider(null),
                (Inet4Address) InetAddress.getByName("127.0.0.1"));
        RemoteCandidate remote = new RemoteCandidate(new InetSocketAddress("127.0.0.1", 40000));
        PeerPort port = new PeerPort();
        remote.port = port;
        listener.selectedRemote = remote;

        DtmfSender sender = new DtmfSender(Codec.PCMU, Codec.createTelephoneEvent((byte) 101), listener);
        sender.enqueueDigit(5);
        for (int frame = 0; frame < 500 && port.sent.size() < 11; frame++) {
            sender.pollFrame();
        }

        // 8 packets while the tone lasts, then the end packet three times
        assertEquals(11, port.sent.size());
        Packet first = new Packet(ByteBuffer.allocate(512));
        first.load(port.sent.get(0));
        assertTrue(first.isValid());
        assertEquals(101, first.getPayloadType());
        assertTrue((first.buffer.get(1) & 0x80) != 0);
        assertEquals(5, first.buffer.get(first.getOffset()));
        Packet end = new Packet(ByteBuffer.allocate(512));
        end.load(port.sent.get(10));
        assertTrue((end.buffer.get(end.getOffset() + 1) & 0x80) != 0);
        assertEquals(first.getSsrc(), end.getSsrc());
    }

    @Test
    public void muteReachesTheCallsAudioRoute() {
        JingleSession call = new JingleSession(calls, GoogleSessionFormat.INSTANCE, "s3");
        CallState route = call.getController().getSettings();

        CallContext.setMuted(true);
        assertTrue(route.isMuted());

        CallContext.setMuted(false);
        assertFalse(route.isMuted());
    }
}
