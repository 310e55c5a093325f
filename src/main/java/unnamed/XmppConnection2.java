/*
 * Adds connection lifecycle rules on top of XmppConnection: connecting, binding, stream restart
 * and disconnection. handleDisconnect is the one exit path, used by disconnect and onStreamError.
 * It ignores repeat calls and calls made while not connected, and defers itself while a buffer is
 * being parsed. It then asks the subclass's tryReconnect. Only when that returns false are
 * connected and config cleared and "xmpp-disconnected" fired.
 */
package unnamed;

import java.io.IOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XmppConnection2 extends XmppConnection {
    protected StreamNegotiator tlsHandler;
    private static final Logger LOG7;
    private String boundJid;
    private boolean disconnecting;
    
    static {
        LOG7 = LoggerFactory.getLogger(XmppConnection2.class);
    }
    
    public XmppConnection2(final TaskScheduler taskScheduler) {
        super(taskScheduler);
    }
    
    @Override
    public final synchronized void connect(final CallHistoryRecord callHistoryRecord) {
        // A new connection starts only when not connected or when the subclass allows a restart;
        // config and boundJid are replaced before startConnecting runs.
        if (!this.connected || this.canRestart()) {
        	this.config = callHistoryRecord;
            this.boundJid = null;
            this.startConnecting();
            this.connected = true;
        }
    }
    
    @Override
    public final void stop() {
        super.stop();
        if (this.tlsHandler != null) {
            this.tlsHandler.cancelLoginTimeout();
        }
        this.tlsHandler = null;
        this.boundJid = null;
    }
    
    @Override
    public void disconnect() {
        this.handleDisconnect();
    }
    
    @Override
    protected final void restartStream() {
        final Logger log = XmppConnection2.LOG7;
        this.resetParser();
        this.sendStreamHeader();
    }
    
    protected abstract boolean canRestart();
    
    protected abstract void startConnecting();
    
    public abstract boolean isSecureLogin();
    
    @Override
    public final String getBoundJid() {
        return this.boundJid;
    }
    
    @Override
    public void onBind(final String boundJid) {
    	this.boundJid = boundJid;
    	connected = true;
    }
    
    @Override
    public void onStreamError(String streamError) {
        // An empty or null error is stored as "XML fatal error" before disconnecting.
        if (StringUtils.isEmpty(streamError)) {
            streamError = "XML fatal error";
        }
        this.streamError = streamError;
        this.handleDisconnect();
    }
    
    @Override
    protected final void handleDisconnect() {
        synchronized (this) {
            if (this.disconnecting) {
                return;
            }
            if (!this.connected) {
                return;
            }
            if (this.tlsHandler != null) {
                this.tlsHandler.cancelLoginTimeout();
            }
            // While processBuffer is parsing, the disconnect is only flagged and is done in its
            // finally block.
            if (this.parsing) {
                this.deferredDisconnect = true;
                return;
            }
            this.disconnecting = true;
        }
        final boolean tryReconnect;
        // tryReconnect runs outside the lock. If it throws, disconnecting is cleared so a later
        // call can run again.
        try {
            tryReconnect = this.tryReconnect();
        }
        catch (final RuntimeException ex) {
            synchronized (this) {
                this.disconnecting = false;
            }
            throw ex;
        }
        catch (final Error error) {
            synchronized (this) {
                this.disconnecting = false;
            }
            throw error;
        }
        // A successful reconnect keeps connected and config, and no disconnect event is fired.
        if (tryReconnect) {
            synchronized (this) {
                this.disconnecting = false;
                return;
            }
        }
        synchronized (this) {
            this.disconnecting = false;
            this.connected = false;
            this.config = null;
        }
        try {
            this.fireEvent("xmpp-disconnected", null);
        }
        catch (IOException ex) {
            LOG7.warn("An error occurred during posting disconnect notification", ex);
        }
    }
    
    protected abstract boolean tryReconnect();
    
}
