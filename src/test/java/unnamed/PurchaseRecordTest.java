package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A store purchase of an older account is recorded with the server by PurchaseReporter: the
 * expirations come only from the server's acceptance, and only then is the purchase consumed.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRecordTest {

    /** The account's stream: keeps what the app sends; IQ timeouts never fire. */
    static final class Stream extends XmppConnection {
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

        Stream() {
            super(new TaskScheduler() {
                @Override public void shutdown() {}
                @Override public void schedule(CancellableTask task) {}
                @Override public void scheduleAfter(CancellableTask task, long offsetMillis, boolean recurring) {}
            });
        }

        @Override public void connect(CallHistoryRecord record) {}
        @Override protected void onError(Exception e) {}
        @Override protected void onBind(String jid) {}
        @Override public void sendBytes(byte[] data, byte flags) { sent.add(new String(data, StandardCharsets.UTF_8)); }
        @Override protected void onStreamError(String error) {}
        @Override public void disconnect() {}
        @Override protected void restartStream() {}
        @Override protected void onStreamReady() {}
        @Override public String getBoundJid() { return "me@example.com/phone"; }
        @Override protected void handleDisconnect() {}
        @Override public InetSocketAddress getRemoteAddress() { return null; }
    }

    private final Stream stream = new Stream();
    private final PurchaseReporter reporter = new PurchaseReporter(stream);
    private boolean consumed;

    /** Reports a purchase and waits until its IQ is sent; returns the IQ. */
    private XmlElement report() throws Exception {
        int before = stream.sent.size();
        reporter.reportPurchase(new PurchaseRequest(PurchaseResult.PURCHASED, "premium.year", "GPA.1",
                "payload-1", "store-signature", "{\"orderId\":\"GPA.1\"}"), new Runnable() {
            @Override
            public void run() {
                consumed = true;
            }
        });
        for (int i = 0; i < 500 && stream.sent.size() == before; i++) {
            Thread.sleep(10);
        }
        return StanzaParser.parse(stream.sent.get(before));
    }

    private void answer(XmlElement iq, String type, String body) throws Exception {
        stream.sender.handle(StanzaParser.parse(
                "<iq type=\"" + type + "\" id=\"" + iq.attributes.get("id") + "\">" + body + "</iq>"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseIsGrantedAndConsumedOnlyWhenTheServerAcceptsIt() throws Exception {
        XmlElement iq = report();
        XmlElement receipt = iq.getFirstChild();
        assertEquals("purchase", receipt.name);
        assertEquals("premium.year", receipt.getChildText("i"));
        assertEquals("GPA.1", receipt.getChildText("oi"));
        assertEquals("store-signature", receipt.getChildText("gs"));

        answer(iq, "error", "<error type=\"cancel\"/>");
        assertFalse(consumed);
        assertEquals(0, PremiumState.instance.getPremiumStamp());

        iq = report();
        answer(iq, "result", "<premium e=\"900000000\" a=\"0\" s=\"0\" d=\"device-1\" k=\"marker-1\" z=\"server-signature\"/>");
        assertTrue(consumed);
        assertEquals(900000000, PremiumState.instance.getPremiumStamp());
        assertEquals("server-signature", PremiumState.instance.getSignature());
    }
}
