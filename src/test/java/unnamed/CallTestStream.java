package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stream that is never connected: what the app sends is kept, stanzas are handed in with
 * receive, and tasks given to its scheduler run at once.
 */
final class CallTestStream extends XmppConnection {
    final List<String> sent = new ArrayList<String>();

    CallTestStream() {
        super(new TaskScheduler() {
            @Override public void shutdown() {}
            @Override public void schedule(CancellableTask task) { task.run(); }
            @Override public void scheduleAfter(CancellableTask task, long offsetMillis, boolean recurring) {}
        });
    }

    @Override public void connect(CallHistoryRecord record) {}
    @Override protected void onError(Exception e) {}
    @Override protected void onBind(String jid) {}
    @Override public void sendBytes(byte[] data, byte flags) { sent.add(new String(data, Charset.forName("UTF-8"))); }
    @Override protected void onStreamError(String error) {}
    @Override public void disconnect() {}
    @Override protected void restartStream() {}
    @Override protected void onStreamReady() {}
    @Override public String getBoundJid() { return "me@example.com/phone"; }
    @Override protected void handleDisconnect() {}
    /** The socket address the call handler takes as its local one. */
    @Override public InetSocketAddress getRemoteAddress() { return new InetSocketAddress("127.0.0.1", 5222); }

    String last() {
        return sent.get(sent.size() - 1);
    }

    /** The id of the last stanza sent, for the reply. */
    String lastId() {
        Matcher m = Pattern.compile(" id=\"([^\"]+)\"").matcher(last());
        return m.find() ? m.group(1) : null;
    }

    void receive(String stanza) throws IOException {
        sender.handle(StanzaParser.parse(stanza));
    }
}
