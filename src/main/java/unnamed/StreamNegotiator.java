package unnamed;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Processes login sequence (TLS and SASL).
 */
public class StreamNegotiator extends AbstractStanzaHandler {
    
	static final Logger LOG = LoggerFactory.getLogger(StreamNegotiator.class);
	
	/* pending login timeout task
     */
    CancellableTask loginTimeout;
    
    private NegotiationState state = new NegotiationState();
    
	final IqRouter iqRouter;
	
	/* the stream being negotiated, with its login hooks */
	final BaseConnection connection;
    
    public StreamNegotiator(BaseConnection c, IqRouter iqRouter) {
        super(c);
		this.iqRouter = iqRouter;
		this.connection = c;
	}
    
    protected void registerListeners() {
        connection.registerHandler("features", this);
        connection.registerHandler("proceed", this);
        connection.registerHandler("success", this);
        connection.registerHandler("challenge", this);
    }
    
    /* (Re)starts the login timeout; a pending one is cancelled first */
    protected void startLoginTimeout() {
        if (null != loginTimeout) {
            cancelLoginTimeout();
        }
        loginTimeout = new LoginTimeoutTask(this);
        connection.scheduler.scheduleAfter(loginTimeout, 10000L, false);
    }
    
    protected final void cancelLoginTimeout() {
        if (null == loginTimeout) {
            return;
        }
        loginTimeout.cancel();
        loginTimeout = null;
    }
    
    @Override
    public void handle(XmlElement stanza) throws IOException {
        cancelLoginTimeout();
        String name = stanza.name;
        if (name.equals("features")) {
            if (!negotiateTls(stanza, state)) {
                if (!negotiateSASL(stanza, state)) {
                    negotiateBind(stanza, state);
                }
                
            }
            
        } else if (name.equals("proceed")) {
            connection.onStart();
            startLoginTimeout();
            state.tlsStarted = true;
            connection.restartStream();
            
        } else if (name.equals("success")) {
            state.authenticated = true;
            connection.restartStream();
            startLoginTimeout();
            
        } else if (name.equals("challenge")) {
            String challenge = stanza.text;
            byte[] decodedChallenge = Base642.decode(challenge);
            StringUtils.fromBytes(decodedChallenge);
            throw new IOException("Nobody can process SASL Challenge");
        }
    }
    
    /* Start SSL
     * @return true if the stanza was consumed
     */
    private boolean negotiateTls(XmlElement stanza, NegotiationState state) throws IOException {
        if (state.tlsStarted) {
            return false; // already
        } else if (stanza.getChild("starttls") == null) {
            throw new IOException("Server does not offer TLS");
        } else {
            // starting TLS
            
			connection.sendPacket("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>", (byte) -100);
			
		    startLoginTimeout();
			return true;
		}
	}
	
	private boolean negotiateSASL(XmlElement stanza, NegotiationState state) throws IOException {
		if (state.authenticated) return false;
		XmlElement mechs = stanza.getChild("mechanisms");
		if (null == mechs) return false;
		Set<String> supportedMechanisms = new LinkedHashSet<String>();
		CallHistoryRecord record = connection.config;
		for (XmlElement m : mechs.children) {
			if (m.name.equals("mechanism")) {
				supportedMechanisms.add(m.text.trim());
			}
		}
		
		boolean authStarted = false;
		if (supportedMechanisms.contains("PLAIN")) {
			LOG.info("Authenticating as {} ...", record.username);
			byte[] bareJid = StringUtils.toBytes(record.username);
			byte[] passwd = StringUtils.toBytes(record.password);
			
			// auth: \u0000 LOGIN \u0000 PASS
			byte[] buffer = new byte[bareJid.length + passwd.length + 2];
			System.arraycopy(bareJid, 0, buffer, 1, bareJid.length);
			System.arraycopy(passwd, 0, buffer, 2 + bareJid.length, passwd.length);
			String encoded = Base642.encode(buffer);
			String authNode = "<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\" xmlns:ga=\"http://www.google.com/talk/protocol/auth\" ga:client-uses-full-bind-result=\"true\">" + encoded + "</auth>";
			connection.sendText(authNode, true, (byte) -100);
			authStarted = true;
		}
		return authStarted;
	}
	
	private boolean negotiateBind(XmlElement stanza, NegotiationState state) throws IOException {
		// OK start binding
		CallHistoryRecord record = connection.config;
		boolean bound = false;
		if (stanza.getChild("bind") != null) {
			connection.onReady(record.username);
			
			String bindNode = "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>" + record.getResource() + "</resource></bind>";
			// send it!
			iqRouter.sendIq("set", null, bindNode, new BindCallback(this), null);
			bound = true;
		}
		return bound;
	}
}
