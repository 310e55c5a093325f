package unnamed;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes incoming get and set IQs to registered handlers and matches result and error IQs to
 * pending requests by id.
 */
public final class IqRouter extends AbstractStanzaHandler {
	
	static final Logger LOG = LoggerFactory.getLogger(IqRouter.class);
	
	/* handlers map */
	private final Map<String, IqHandler> handlers = new HashMap<String, IqHandler>();
	
	private final AtomicLong idCounter = new AtomicLong();
	
	/* 	IQ stanza waiting for response mapped by IQ id */
	final PendingRequests pending = new PendingRequests();
	
	IqRouter(XmppConnection connection) {
		super(connection);
	}
	
	protected final void registerListeners() {
		connection.registerHandler("iq", this);
	}
	
	/**
	 * Escapes the five XML special characters so a value cannot end the quoted attribute; null
	 * stays null.
	 */
	private static String escapeAttribute(String value) {
		if (null == value) return null;
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Example: type "get", ns "jabber:iq:roster", tag "query" gives "get|jabber:iq:roster:query";
	 * an empty ns gives "get|query".
	 */
	private static String handlerKey(String type, String ns, String tag) {
		return StringUtils.isEmpty(ns) ? (type + "|" + tag) : (type + "|" + ns + ":" + tag);
	}
	
	/* register some namespace or element within specific namespace
	 */
	public final void registerHandler(String iqType, String namespace, String elementTag, IqHandler handler) {
		String key = handlerKey(iqType, namespace, elementTag);
		IqHandler old;
		synchronized (this) {
			// A later registration for the same key replaces the earlier handler.
			old = handlers.put(key, handler);
		}
		if (null != old) {
			// could be some mistake
			LOG.warn("Overrode IQ handler fo {}|{}:{}", iqType, namespace, elementTag);
		}
	}

	private synchronized void clearHandlers() {
		handlers.clear();
	}
	
	protected final synchronized void reset() {
		clearHandlers();
		pending.clear();
	}
	
	/* Sends IQ node (GET or SET usually) with a generated id.
	 * The result callback gets the first child of a result response, the error
	 * callback gets an error response, or null when the request times out.
	 */
	public final void sendIq(String type, String to, String body, StanzaListener resultCallback, StanzaListener errorCallback) throws IOException {
		if (body == null) body = "";
		// Ids count up from 0 in base 36, for example 35 becomes "z" and 36 becomes "10", so they
		// stay unique while this router lives.
		String id = Long.toString(idCounter.getAndIncrement(), 36);
		
		StringBuilder sb = new StringBuilder(128 + body.length());
		sb.append("<iq from=\"");
		String from = connection.getBoundJid();
		if (!StringUtils.isEmpty(from)) {
			sb.append(escapeAttribute(from));
		}
		sb.append("\" type=\"").append(type);
		sb.append("\" id=\"").append(id);
		if (!StringUtils.isEmpty(to)) {
			sb.append("\" to=\"").append(escapeAttribute(to));
		}
		// The body is appended unescaped and must already be well-formed XML.
		sb.append("\">").append(body).append("</iq>");
		String iqStanza = sb.toString();
		// A request with no callbacks is not tracked, so its reply is dropped later.
		if (null != resultCallback || null != errorCallback) {
			pending.add(new PendingIq(this, id, resultCallback, errorCallback));
		}
		connection.sendPacket(iqStanza, (byte) 2);
	}
	
	/* Send reply to GET or SET request
	 * @param requestNode node to which reply is made
	 */
	private void sendReply(XmlElement requestNode, String type, String body) throws IOException {
		if (null == body) body = "";
		
		/* ignore get requests without ID and response=none attribute */
		if (body.length() == 0 && StringUtils.areEqual(requestNode.attributes.get("response"), "none") && requestNode.attributes.get("id") == null) {
			// That's OK. There is no reason to send anything
		} else {
			String to = requestNode.attributes.get("from");
			
			StringBuilder sb = new StringBuilder(64 + body.length());
			sb.append("<iq type=\"").append(type).append("\" id=\"");
			// The reply carries the request id so the peer can match it.
			sb.append(escapeAttribute(requestNode.attributes.get("id")));
			if (!StringUtils.isEmpty(to)) {
				sb.append("\" to=\"").append(escapeAttribute(to));
			}
			sb.append("\" from=\"");
			String from = connection.getBoundJid();
			if (!StringUtils.isEmpty(from)) {
				sb.append(escapeAttribute(from));
			}
			sb.append("\">").append(body).append("</iq>");
			connection.sendPacket(sb.toString(), (byte) 10);
		}
	}
	
	@Override public final void handle(XmlElement iqNode) throws IOException {
		// get the type
		String type = iqNode.attributes.get("type");
		if (null == type) {
			LOG.warn("IQ stanza with no type: {}", iqNode);
			return;
		}
		if (type.equals("get") || type.equals("set")) {
			// These should be processed by coprrespondent handler registered with
			// this router.
			type = iqNode.attributes.get("type");
			XmlElement bodyNode = iqNode.getFirstChild();
			if (null == bodyNode) {
				// invalid IQ stanza
				LOG.info("Blank IQ: {}", iqNode);
				return;
			}
			String tag = bodyNode.name;
			String ns = bodyNode.getNamespace();
			// Lookup uses the same key format as registerHandler, so the namespace must match
			// exactly.
			IqHandler handler = handlers.get(handlerKey(type, ns, tag));
			if (null == handler) {
				// no handler
				sendReply(iqNode, "error", "<error type=\"cancel\" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"><feature-not-implemented/></error>");
				return;
			}
			// prepare a response
			try {
				String response = handler.handle(iqNode);
				sendReply(iqNode, "result", response);
			} catch (HandlerException e) {
				// if nothing else, sends the exception message
				sendReply(iqNode, "error", e.getMessage());
			}
		} else {
			// This is a response to IQ request
			String id = iqNode.attributes.get("id");
			if (StringUtils.isEmpty(id)) {
				reportError("id attribute is required in IQ stanza");
				return;
			}
			// Removing before dispatch means a duplicate reply with the same id is ignored.
			PendingIq waitFor = pending.remove(id);
			if (null == waitFor) {
				// no wait
				return;
			}
			if (type.equals("result")) {
				XmlElement childNode = iqNode.getFirstChild();
				// Cancelled before the callback runs so the timeout cannot report a request that
				// was already answered.
				waitFor.timeoutTask.cancel();
				waitFor.router.pending.remove(waitFor.id);
				if (null != waitFor.resultCallback) {
					waitFor.resultCallback.handle(childNode);
				}
			} else if (type.equals("error")) {
				waitFor.complete(iqNode);
			} else {
				LOG.warn("Unknown response type for IQ stanza: {}", type);
			}
		}
	}
}
