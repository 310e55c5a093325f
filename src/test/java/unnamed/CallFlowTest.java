package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elderix.intandroid.ElderixApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A call's signalling (Google session dialect): it rings, is established once accepted, and ends
 * with the reason of whoever ended it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CallFlowTest.App.class)
public class CallFlowTest {

    /** The app's Application without its start-up work. */
    public static class App extends ElderixApplication {
        @Override
        public void onCreate() {
            ReflectionHelpers.setStaticField(ElderixApplication.class, "appContext", this);
        }
    }

    private static final String PCMU = "<description xmlns=\"http://www.google.com/session/phone\">"
            + "<payload-type id=\"0\" name=\"PCMU\" clockrate=\"8000\"/></description>";

    private final CallTestStream stream = new CallTestStream();
    private final CallSessionHandler calls = new CallSessionHandler(stream);
    private final List<CallEvent> events = new ArrayList<CallEvent>();

    @Before
    public void setUp() {
        new RelayManager(stream);
        calls.onStart();
        calls.addListener(new CallStateListener() {
            @Override
            public void onStateChanged(CallSessionHandler stack, Call call, CallEvent event) {
                events.add(event);
            }
        });
    }

    private void session(String type, String sid, String body) throws Exception {
        stream.receive("<iq type=\"set\" id=\"r" + events.size() + "\" from=\"ann@example.com/x\">"
                + "<session xmlns=\"http://www.google.com/session\" type=\"" + type + "\" id=\"" + sid
                + "\" initiator=\"ann@example.com/x\" server-media=\"true\">" + body + "</session></iq>");
    }

    @Test
    public void inboundCallRingsIsEstablishedOnAcceptAndEndsWithTheRemoteHangup() throws Exception {
        session("initiate", "s1", PCMU);
        Call call = calls.getCurrentCall();
        assertTrue(call.isInbound());
        assertEquals(CallState2.OfferedToMe, call.getState());
        assertEquals(Arrays.asList(CallEvent.InboundRinging), events);

        assertTrue(calls.answerCall(call));
        String accept = stream.last();
        assertTrue(accept, accept.contains("type=\"accept\"") && accept.contains("name=\"PCMU\""));
        assertEquals(CallState2.Answering, call.getState());
        stream.receive("<iq type=\"result\" id=\"" + stream.lastId() + "\" from=\"ann@example.com/x\"/>");
        assertEquals(CallState2.Connected, call.getState());

        session("terminate", "s1", "");
        assertEquals(CallState2.Terminated, call.getState());
        assertEquals(CallEndReason.RemoteHangup, call.getEndReason());
        assertNull(calls.getCurrentCall());
        assertEquals(Arrays.asList(CallEvent.InboundRinging, CallEvent.InboundAnswering, CallEvent.Established,
                CallEvent.Terminated), events);
    }

    @Test
    public void declinedInboundCallIsRejected() throws Exception {
        session("initiate", "s2", PCMU);
        Call call = calls.getCurrentCall();
        calls.hangUp(call);
        assertTrue(stream.last().contains("type=\"reject\""));
        assertEquals(CallState2.Terminated, call.getState());
        assertEquals(CallEndReason.UserHangup, call.getEndReason());
    }

    @Test
    public void outboundCallRingsIsEstablishedOnTheAcceptAndEndsWithTheUserHangup() throws Exception {
        Call call = calls.startCall("bob@example.com", null, null);
        assertTrue(call.isOutbound());
        // The relay is asked for first (jingleinfo); the initiate goes out with its answer.
        assertTrue(stream.last().contains("google:jingleinfo"));
        stream.receive("<iq type=\"result\" id=\"" + stream.lastId() + "\"><query xmlns=\"google:jingleinfo\">"
                + "<relay><server host=\"127.0.0.1:9\"/><token>t</token></relay></query></iq>");
        String initiate = stream.last();
        assertTrue(initiate, initiate.contains("type=\"initiate\"") && initiate.contains("name=\"PCMU\""));
        assertEquals(CallState2.SentOutboundRequest, call.getState());

        stream.receive("<iq type=\"result\" id=\"" + stream.lastId() + "\" from=\"bob@example.com\"/>");
        assertEquals(CallState2.IamOffering, call.getState());

        stream.receive("<iq type=\"set\" id=\"o1\" from=\"bob@example.com/y\">"
                + "<session xmlns=\"http://www.google.com/session\" type=\"accept\" id=\"" + call.sessionId
                + "\" initiator=\"me@example.com/phone\">" + PCMU + "</session></iq>");
        assertEquals(CallState2.Connected, call.getState());
        assertSame(Codec.PCMU, call.getNegotiator().getNegotiatedCodec());

        calls.hangUp(call);
        String terminate = stream.last();
        assertTrue(terminate, terminate.contains("type=\"terminate\"") && terminate.contains("<ses:success/>"));
        assertEquals(CallState2.Terminated, call.getState());
        assertEquals(CallEndReason.UserHangup, call.getEndReason());
        assertEquals(Arrays.asList(CallEvent.Created, CallEvent.OutboundSentRequest, CallEvent.OutboundRinging,
                CallEvent.Established, CallEvent.Terminated), events);
    }

    @Test
    public void answerWithoutACommonCodecEndsTheCall() throws Exception {
        Call call = calls.startCall("bob@example.com", null, null);
        stream.receive("<iq type=\"result\" id=\"" + stream.lastId() + "\"><query xmlns=\"google:jingleinfo\"/></iq>");
        stream.receive("<iq type=\"set\" id=\"o2\" from=\"bob@example.com/y\">"
                + "<session xmlns=\"http://www.google.com/session\" type=\"accept\" id=\"" + call.sessionId
                + "\" initiator=\"me@example.com/phone\"><description xmlns=\"http://www.google.com/session/phone\">"
                + "<payload-type id=\"18\" name=\"G729\" clockrate=\"8000\"/></description></session></iq>");
        assertEquals(CallState2.Terminated, call.getState());
        assertEquals(CallEndReason.NoCommonCodec, call.getEndReason());
    }
}
