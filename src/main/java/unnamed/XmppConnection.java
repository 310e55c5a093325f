/*
 * Base of an XMPP client stream. Incoming bytes enter processBuffer, which holds back an
 * incomplete trailing UTF-8 sequence and feeds the decoded text to an XmlParser. The parser's
 * handler builds an XmlElement tree for each child of the stream root and, once that child closes,
 * passes it to the StanzaListener registered under its local name. Outgoing text goes through
 * sendText to the subclass's sendBytes. A parsing flag lets a disconnect requested by a handler
 * wait until the current buffer is done.
 */
package unnamed;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Arrays;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XmppConnection extends ConnectionEvent<XmppConnection> {
	static final Logger LOG = LoggerFactory.getLogger(XmppConnection.class);
    
    public CallHistoryRecord config;
	/**
	 * Shared per-connection attributes read by getAttribute and set once per key by putIfAbsent.
	 */
	private final Map<Object, Object> attributes;
    public final TaskScheduler scheduler;
    public final IqRouter sender;
    /**
     * The top-level stanza being built and the element currently open inside it; both are null
     * between stanzas.
     */
    XmlElement currentStanza;
    XmlElement stanzaTail;
    protected String streamError;
    private XmlParser parser;
    protected boolean connected;
    boolean parsing;
    /**
     * Set when handleDisconnect runs during parsing; processBuffer then performs the disconnect in
     * its finally block.
     */
    boolean deferredDisconnect;
	final Map<String, StanzaListener> handlers;
    final StringBuilder textBuffer;
    /**
     * Current open-tag nesting: 0 outside the stream root, 1 inside the root, 2 or more inside a
     * stanza.
     */
    int depth;
    /**
     * Leading bytes of a multi-byte UTF-8 character cut off at the end of the last buffer, to be
     * prepended to the next one.
     */
    private byte[] pendingBytes;
    
    /**
     * Keys are element local names without any prefix; a second registration under the same key
     * replaces the first.
     */
    public final void registerHandler(final String key, final StanzaListener value) {
        if (this.handlers.containsKey(key)) {
        	LOG.warn("Already have handler for {}, overwriting !!!", key);
        }
        this.handlers.put(key, value);
    }
    
    /**
     * Returns true only when it had to create a parser.
     */
    protected final boolean ensureParser() {
        if (this.parser != null) {
            return false;
        }
        this.resetParser();
        return true;
    }
    
    /**
     * All partial parse state is cleared before the new parser is made, so no half-built stanza or
     * held-back bytes carry over into the new stream.
     */
    protected final void resetParser() {
        this.parsing = false;
        this.depth = 0;
        this.stanzaTail = null;
        this.currentStanza = null;
        this.textBuffer.setLength(0);
        this.pendingBytes = null;
        this.parser = new XmlParser(new XmlHandler() {
            @Override
            public final void onStartTag(final XmlStartTag xmlStartTag) {
                final String name = xmlStartTag.getName();
                // Splits a prefixed name at the first colon, so "stream:features" becomes local
                // name "features" with prefix "stream".
                final int index = name.indexOf(58);
                String s = null;
                String substring = name;
                if (index >= 0) {
                    substring = name.substring(index + 1);
                    s = name.substring(0, index);
                }
                // The stream root at depth 0 creates no element and returns before the attribute
                // loop. Depth 1 starts a new stanza, and deeper tags become children of the open
                // element.
                switch (XmppConnection.this.depth++) {
                    case 0: {
                        return;
                    }
                    case 1: {
                        final XmlElement stanzaTail;
                        XmppConnection.this.currentStanza = (stanzaTail = new XmlElement(substring, s, null));
                        XmppConnection.this.stanzaTail = stanzaTail;
                        break;
                    }
                    default: {
                        final XmlElement xmlElement = new XmlElement(substring, s, XmppConnection.this.stanzaTail);
                        XmppConnection.this.stanzaTail.addChild(xmlElement);
                        XmppConnection.this.stanzaTail = xmlElement;
                        break;
                    }
                }
                for (int attributeCount = xmlStartTag.getAttributeCount(), i = 0; i < attributeCount; ++i) {
                    XmppConnection.this.stanzaTail.attributes.put(xmlStartTag.getAttributeName(i), xmlStartTag.getAttributeValue(i));
                }
                // Text restarts at every tag, so a leaf element gets its full text, while an
                // element with children keeps only the text after its last child.
                XmppConnection.this.textBuffer.setLength(0);
            }
            
            @Override
            public final void onEndTag() throws IOException {
                if (XmppConnection.this.stanzaTail != null) {
                    final StringBuilder sb = new StringBuilder();
                    final StringBuilder sb2 = sb;
                    sb2.append(XmppConnection.this.textBuffer);
                    XmppConnection.this.stanzaTail.text = sb.toString();
                    XmppConnection.this.stanzaTail = XmppConnection.this.stanzaTail.parent;
                }
                XmppConnection.this.textBuffer.setLength(0);
                // Dropping back to depth 1 means a whole stanza has closed. It is dispatched by
                // local name, and currentStanza is cleared even when the handler throws or none is
                // registered.
                if (--XmppConnection.this.depth == 1) {
                    final XmlElement currentStanza = XmppConnection.this.currentStanza;
                    try {
                        final StanzaListener stanzaListener = XmppConnection.this.handlers.get(currentStanza.name);
                        if (stanzaListener == null) {
                            XmppConnection.LOG.info("No handler for {}", currentStanza);
                            return;
                        }
                        stanzaListener.handle(currentStanza);
                    }
                    finally {
                        XmppConnection.this.currentStanza = null;
                    }
                }
            }

			@Override
			public final void onText(final XmlText xmlText) throws IOException {
				// Text at the root level, between stanzas, is ignored.
				if (XmppConnection.this.depth>1) {
	                final StringWriter stringWriter = new StringWriter(64);
	                xmlText.writeTo(stringWriter);
	                XmppConnection.this.textBuffer.append(stringWriter.toString());
	            }
			}

			
        })
		;
    }
    
    protected void sendStreamHeader() {
        final StringBuilder sb = new StringBuilder(128);
        sb.append("<?xml version='1.0'?><stream:stream");
        sb.append(" no-beast=\"");
        // A random attribute value is escaped and added to the header before the optional to
        // attribute.
        sb.append(XmlEscaper.escapeHtml(StringUtils.randomString(AddressUtil.randomBelow(5) + 1)));
        sb.append('\"');
        // config must be set; the to attribute is left out when the username is null.
        final String serverName = this.config.username;
        if (serverName != null) {
            sb.append(" to=\"");
            sb.append(XmlEscaper.escapeHtml(serverName));
            sb.append('\"');
        }
        this.sendText(sb.append(" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">").toString(), false, (byte)(-100));
        // Parse state is reset so that the server's reply stream starts from depth 0.
        this.depth = 0;
        this.currentStanza = null;
        this.stanzaTail = null;
    }
    
    public final void sendPacket(final String s, final byte b) throws IOException {
        this.sendText(s, false, b);
    }
    
    public final void sendText(final String s, final boolean b, final byte b2) {
        this.sendBytes(StringUtils.toBytes(s), b2);
    }
    
    /**
     * The IqRouter receives this connection and registers its listeners before any subclass
     * constructor has run.
     */
    protected XmppConnection(final TaskScheduler transport) {
        this.attributes = new Hashtable<Object, Object>();
    	this.handlers = new HashMap<String, StanzaListener>();
        this.textBuffer = new StringBuilder();
        this.scheduler = transport;
        (this.sender = new IqRouter(this)).registerListeners();
    }
    
    public abstract void connect(final CallHistoryRecord p0);
    
    /**
     * An exception from disconnect is logged and does not stop the cleanup. Afterwards handlers,
     * parser and config are gone, so connect and handler registration are needed again.
     */
    public void stop() {
    	try {
			disconnect();
		} catch (Exception e) {
            LOG.info("An error occurred during stop of xmpp stream", e);
		}
    	synchronizeStream();
    	clearListeners();
        this.handlers.clear();
        this.parser = null;
        this.config = null;
        this.sender.reset();
        this.connected = false;
    }
    
    /**
     * Clears the same parse state as resetParser but leaves parser null, so ensureParser creates a
     * fresh one later.
     */
    public void reset()
    {
        parser = null;
        parsing = false;
        depth = 0;
        stanzaTail = null;
        currentStanza = null;
        textBuffer.setLength(0);
        pendingBytes = null;
    }    
    
    protected abstract void onError(final Exception p0);
    
    public final void sendIq(final String s, final String s2, final String s3, final IqHandler iqHandler) {
        this.sender.registerHandler(s, s2, s3, iqHandler);
    }
    
    protected abstract void onBind(final String p0);
    
    public abstract void sendBytes(final byte[] p0, final byte p1);
    
    protected abstract void onStreamError(final String p0);
    
    public final CallHistoryRecord getConfig() {
        return this.config;
    }
    
    public abstract void disconnect();
    
    protected abstract void restartStream();
    
    protected abstract void onStreamReady();
    
    public final boolean isConnected() {
        return this.connected;
    }
    
    public abstract String getBoundJid();
    
    /**
     * The check and the put run under one lock so only the first caller stores a value, and that
     * caller gets true. The Hashtable rejects null keys and values.
     */
    public final boolean putIfAbsent(final Object o, final Object o2) {
        synchronized (this.attributes) {
            boolean b = false;
            if (!this.attributes.containsKey(o)) {
            	b = true;
            	attributes.put(o, o2);
            }
            return b;
        }
    }
    
    public final Object getAttribute(final Object o) {
        return attributes.get(o);
    }
    
    public final String getStreamError() {
        return this.streamError;
    }
    
    private synchronized void synchronizeStream() {
    }
    
    protected abstract void handleDisconnect();
    
    public abstract InetSocketAddress getRemoteAddress();

    /**
     * Returns how many of the len bytes form whole UTF-8 characters. It steps back over at most
     * three trailing continuation bytes to the lead byte and cuts before that lead if its sequence
     * is short. For example, a buffer ending in E2 82 (a three-byte lead plus one continuation)
     * returns the index of E2, and a buffer ending in an ASCII byte returns len.
     */
    private static int completeUtf8Length(final byte[] b, final int off, final int len) {
        int i = len - 1;
        int back = 0;
        while (i >= 0 && back < 3 && (b[off + i] & 0xC0) == 0x80) {
            --i;
            ++back;
        }
        if (i < 0) {
            return len;
        }
        final int lead = b[off + i] & 0xFF;
        final int need = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
        return (len - i < need) ? i : len;
    }

	protected final void processBuffer(final ByteBuffer byteBuffer) {
        final long currentTimeMillis = System.currentTimeMillis();
        int arrEmptyOffset=0;
        byte[] array;
        int limit;
        // An array-backed buffer is read in place from arrayOffset for limit bytes. Otherwise
        // bytes 0 to limit are copied out after the position is rewound to 0.
        if (byteBuffer.hasArray()) {
            array = byteBuffer.array();
            arrEmptyOffset = byteBuffer.arrayOffset();
            limit = byteBuffer.limit();
        }
        else {
            limit = byteBuffer.limit();
            array = new byte[limit];
            ((Buffer) byteBuffer).position(0);
            byteBuffer.get(array);
        }
        final XmlParser parser = this.parser;
        if (parser == null) {
        	LOG.warn("Received data with no XML parser");
        }
        else {
            this.parsing = true;
            // Held-back bytes from the previous call go in front of the new data so the split
            // character is decoded whole.
            if (this.pendingBytes != null) {
                final byte[] joined = new byte[this.pendingBytes.length + limit];
                System.arraycopy(this.pendingBytes, 0, joined, 0, this.pendingBytes.length);
                System.arraycopy(array, arrEmptyOffset, joined, this.pendingBytes.length, limit);
                array = joined;
                arrEmptyOffset = 0;
                limit = joined.length;
                this.pendingBytes = null;
            }
            final int complete = completeUtf8Length(array, arrEmptyOffset, limit);
            if (complete < limit) {
                this.pendingBytes = Arrays.copyOfRange(array, arrEmptyOffset + complete, arrEmptyOffset + limit);
            }
            final String s = StringUtils.fromBytes(array, arrEmptyOffset, complete);
            try {
                parser.parse(s.toCharArray());
            }
            catch (final HandlerException ex) {
                // A HandlerException is unwrapped to its cause when there is one, and an Error is
                // wrapped in a RuntimeException. Every failure ends in onError.
                final Exception cause = ex.getException();
                if (cause != null) {
                    LOG.warn("Received application exception during parsing of '" + s + "'", cause);
                    this.onError(cause);
                }
                else {
                    LOG.warn("Received application exception during parsing of '" + s + "'", (Throwable)ex);
                    this.onError((Exception)ex);
                }
            }
            catch (final RuntimeException ex2) {
                LOG.warn("Received runtime exception during parsing of '" + s + "'", (Throwable)ex2);
                this.onError((Exception)ex2);
            }
            catch (IOException e) {
                this.onError(e);
            }
            catch (final Error error) {
                LOG.warn("Received an error during parsing of '" + s + "'", error);
                final RuntimeException ex3 = new RuntimeException("unexpected error occurred");
                ex3.initCause(error);
                this.onError((Exception)ex3);
            }
            finally {
                // parsing is cleared before the deferred disconnect runs, so handleDisconnect
                // takes the immediate path instead of deferring again.
                this.parsing = false;
                if (this.deferredDisconnect) {
                	this.deferredDisconnect = false;
                    this.handleDisconnect();
                }
            }
        }
    }
}
