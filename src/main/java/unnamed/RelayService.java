/*
 * Obtains relay settings for calls. For a voice host with a transcoding mode it asks a subclass
 * for a transcoder; otherwise it uses a relay host and token cached from the server.
 * handleRelayResponse fills the cache, either from stanzas given to the handler that onStart
 * passes to query or from the query sent by requestRelay. The cache is emptied on each disconnect
 * or reconnect, so the next request asks again.
 */
package unnamed;

import java.io.IOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RelayService
        extends AbstractXmppModule {
    private static final Logger LOG = LoggerFactory.getLogger(RelayService.class);

    private String relayHost;

    private String relayToken;

    public RelayService(XmppConnection connection) {
        super(connection);
    }

    public final void onStart() {
        super.onStart();
        BunchListener action = new BunchListener() {
            public final void onEvent(String key, ConnectionEvent value) {
                RelayService.this.clearRelay();
            }
        };
        context.addListener("xmpp-disconnected", action);
        context.addListener("xmpp-reconnect", action);
        query("set", "google:jingleinfo", new IqHandler() {
            public final String handle(XmlElement stanza) {
                RelayService.this.handleRelayResponse(stanza.getFirstChild(), null);
                return "";
            }
        });
    }

    /**
     * Only voice hosts can get a mode other than No, and the base defaultTranscodeMode always
     * declines, so transcoding needs a subclass override.
     */
    public AudioQuality getTranscodeMode(String to, boolean isVoiceChat) {
        if (ActivityThemer.isVoiceGoogleHost(to)) return defaultTranscodeMode(isVoiceChat);
        return AudioQuality.No;
    }

    protected AudioQuality defaultTranscodeMode(boolean isVoiceChat) {
        LOG.warn("Asked for call trannscode mode while no relayAuthenticator set, will NOT transcode");
        return AudioQuality.No;
    }

    public final void requestRelay(RelayCallback callback, String to, boolean isVoiceChat) throws IOException {
        AudioQuality mode = getTranscodeMode(to, isVoiceChat);
        if (mode != AudioQuality.No) {
            if (callback != null)
                callback.onRelayReady(createTranscoder(to, mode));
            return;
        }
        // Only the cache check holds the lock; two requests made while the cache is empty may both
        // send a query.
        synchronized (this) {
            if ((!StringUtils.isEmpty(relayHost))
                    && (!StringUtils.isEmpty(relayToken))) {
                if (callback != null) {
                    callback.onRelayReady(createRelayInfo());
                }
                return;
            }
        }
        String from = context.getBoundJid();
        String host = ActivityThemer.getLowerCaseHost(from);
        // The query goes to the host part of the bound JID; on an error reply the callback gets
        // null.
        context.sender.sendIq("get", host, "<query xmlns=\"google:jingleinfo\"/>", new StanzaListener() {
            public final void handle(XmlElement stanza) {
                RelayService.this.handleRelayResponse(stanza, callback);
            }
        }, new StanzaListener() {
            public final void handle(XmlElement stanza) {
                if (callback != null) {
                    callback.onRelayReady(null);
                }
            }
        });
    }

    /**
     * The token is read only when a server element is present. The callback gets a provider even
     * when the reply has no relay element, built from whatever host and token are stored, possibly
     * null.
     */
    final synchronized void handleRelayResponse(XmlElement stanza, RelayCallback callback) {
        XmlElement relay = stanza.getChild("relay");
        if (relay != null) {
            XmlElement server = relay.getChild("server");
            if (server != null) {
                String r = server.attributes.get("host");
                this.relayHost = r;
                XmlElement tokenElement = relay.getChild("token");
                if (tokenElement != null) {
                    String r2 = tokenElement.text;
                    this.relayToken = r2;
                }
            }
        }
        if (callback != null) {
            callback.onRelayReady(createRelayInfo());
        }
    }

    private ServerConfigProvider createRelayInfo() {
        return new HttpRelayProvider(relayHost, relayToken);
    }

    final synchronized void clearRelay() {
        this.relayHost = null;
        this.relayToken = null;
    }

    protected abstract ServerConfigProvider createTranscoder(String contact, AudioQuality mediaType);

    protected abstract String buildTranscodeUrl(String contact, AudioQuality mediaType);
}
