package unnamed;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A stream that is never connected, bound to a JID; the tests feed pushes to its parser. */
final class IdleStream extends XmppConnection {
    private final String jid;

    IdleStream(String jid) {
        super(null);
        this.jid = jid;
    }

    void push(String stanza) {
        resetParser();
        processBuffer(ByteBuffer.wrap(("<stream:stream>" + stanza).getBytes(StandardCharsets.UTF_8)));
    }

    @Override public void connect(CallHistoryRecord record) {}
    @Override protected void onError(Exception e) {}
    @Override protected void onBind(String jid) {}
    @Override public void sendBytes(byte[] data, byte flags) {}
    @Override protected void onStreamError(String error) {}
    @Override public void disconnect() {}
    @Override protected void restartStream() {}
    @Override protected void onStreamReady() {}
    @Override public String getBoundJid() { return jid; }
    @Override protected void handleDisconnect() {}
    @Override public InetSocketAddress getRemoteAddress() { return null; }
}
