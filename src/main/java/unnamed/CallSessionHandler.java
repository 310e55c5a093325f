/*
 * Runs call signalling over an XMPP connection and tracks at most one call in currentCall, which
 * nearly every method compares by reference to its Call argument before acting. initialize
 * registers listeners that end the call on disconnect or reconnect, and two IQ handlers, one for
 * the session namespace and one for the Jingle namespace. Each IQ handler routes an incoming
 * action to handleInitiate, handleAccept, handleRemoteHangup, handleTransportInfo or
 * handleRouteInfo. An outgoing call runs startCall, then local address discovery, then
 * requestRelayConfig, then sendInitiate; the reply goes to handleRinging, or to handleError on
 * failure. An incoming call runs handleInitiate, then discovery, then retrieveRelayConfig;
 * answerCall later sends the accept, whose reply marks the call established. destroyCall is the
 * single place that clears currentCall, notifies listeners and releases ICE.
 */
package unnamed;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Google session and Jingle call signalling over XMPP and keeps track
 * of the single current call.
 */
public class CallSessionHandler extends AbstractXmppModule {
    static final Logger log = LoggerFactory.getLogger(CallSessionHandler.class);
    /**
     * The one call being tracked, or null when idle. Because handlers compare calls by reference,
     * callbacks for a call that has ended or been replaced find a mismatch and do nothing.
     */
    Call currentCall;
    /**
     * Used as a concurrent set: each listener is both key and value, so adding a listener twice
     * keeps one entry, and notifyListeners can iterate while other threads add.
     */
    private final ConcurrentMap<CallStateListener, CallStateListener> listeners = new ConcurrentHashMap<CallStateListener, CallStateListener>();

    /**
     * Static accessor so anonymous inner classes can read the handler's current call through an
     * explicit instance.
     */
    public static Call currentCallOf(final CallSessionHandler manager) {
	return manager.currentCall;
    }

    public static Logger getLog() {
	return log;
    }

    public CallSessionHandler(final XmppConnection connection) {
	super(connection);
    }

    @Override
    public final void initialize() {
	super.initialize();
	// One listener serves both the disconnect and the reconnect event: either one ends any current
	// call with ConnectionLost, and it does nothing when there is no call.
	final BunchListener disconnectionListener = new BunchListener() {
	    @Override
	    public final void onEvent(final String name,
		final ConnectionEvent event) {
		if (CallSessionHandler.currentCallOf(CallSessionHandler.this) != null) {
		    endCall(CallSessionHandler.currentCallOf(CallSessionHandler.this),
			CallEndReason.ConnectionLost);
		}
	    }
	};
	connection.addListener("xmpp-disconnected", disconnectionListener);
	connection.addListener("xmpp-reconnect", disconnectionListener);
	// The handler returns an empty string for a stanza it handled and null for one it did not;
	// sendQuery decides what to do with each.
	sendQuery("set", "http://www.google.com/session", "session",
	    new IqHandler() {
		@Override
		public final String handle(final XmlElement message) {
		    final XmlElement session = message
			.getChild("session");
		    if (session != null) {
			final String sid = session.attributes
			    .get("id");
			// While a call is active, a session with a different id counts as a second call. It is
			// logged and answered as busy, and the empty return marks the stanza as handled.
			if (CallSessionHandler.this.currentCall != null) {
			    final String sid2 = CallSessionHandler.this.currentCall.sessionId;
			    if (!StringUtils.areEqual(sid, sid2)) {
				CallSessionHandler.log
				    .info("Received call {} while having active call {}, rejecting",
					sid, sid2);
				final GoogleSessionFormat format = GoogleSessionFormat.INSTANCE;
				CallSessionHandler.rejectSession(session,
					"Busy Now");
				return "";
			    }
			}
			final String action = session.attributes
			    .get("type");
			// A session without a type attribute is left unhandled.
			if (action == null) {
			    return null;
			}
			// initiate is tested before the null-call check because it is the only action that can
			// arrive while no call exists.
			if (action.equals("initiate")) {
			    return CallSessionHandler.this
				.handleInitiate(
				    session,
				    GoogleSessionFormat.INSTANCE,
				    sid) ? ""
				    : null;
			}
			// Every action below needs an existing call, so with no current call each of them is
			// left unhandled.
			if (CallSessionHandler.this.currentCall == null) {
			    return null;
			}
			if (action.equals("terminate")) {
			    return CallSessionHandler.this
				.handleRemoteHangup(CallSessionHandler.this.currentCall) ? ""
				    : null;
			}
			if (action.equals("accept")) {
			    return CallSessionHandler.this
				.handleAccept(
				    CallSessionHandler.this.currentCall,
				    session) ? "" : null;
			}
			// A remote reject ends the call at once and always counts as handled.
			if (action.equals("reject")) {
			    CallSessionHandler.this.destroyCall(
				CallSessionHandler.this.currentCall,
				CallEndReason.RemoteReject);
			    return "";
			}
			// handleTransportInfo is static and does no currency check of its own; the non-null
			// check above and the session id match are its only guards.
			if (action.equals("candidates")) {
			    return CallSessionHandler
				.handleTransportInfo(
				    CallSessionHandler.this.currentCall,
				    session) ? "" : null;
			}
			if (action.equals("media-start")) {
			    return CallSessionHandler.this
				.handleRouteInfo(
				    CallSessionHandler.this.currentCall,
				    session) ? "" : null;
			}
		    }
		    return null;
		}
	    });
	// Mirrors the session-namespace handler for Jingle: the id comes from "sid", the action from
	// "action", the action names carry a "session-" prefix, and candidates arrive as
	// "transport-info".
	sendQuery("set", "urn:xmpp:jingle:1", "jingle",
	    new IqHandler() {
		@Override
		public final String handle(final XmlElement message) {
		    final XmlElement session = message
			.getChild("jingle");
		    if (session != null) {
			final String sid = session.attributes
			    .get("sid");
			if (CallSessionHandler.this.currentCall != null) {
			    final String sid2 = CallSessionHandler.this.currentCall.sessionId;
			    if (!StringUtils.areEqual(sid, sid2)) {
				CallSessionHandler.log
				    .info("Received call {} while having active call {}, rejecting",
					sid, sid2);
				final GoogleSessionFormat format = GoogleSessionFormat.INSTANCE;
				CallSessionHandler.rejectSession(session,
					"Busy Now");
				return "";
			    }
			}
			final String action = session.attributes
			    .get("action");
			if (action == null) {
			    return null;
			}
			// The call is created with JingleFormat, so every later stanza for it is written in
			// Jingle syntax.
			if (action.equals("session-initiate")) {
			    return CallSessionHandler.this
				.handleInitiate(
				    session,
				    JingleFormat.INSTANCE,
				    sid) ? ""
				    : null;
			}
			if (CallSessionHandler.this.currentCall == null) {
			    return null;
			}
			if (action.equals("session-terminate")) {
			    return CallSessionHandler.this
				.handleRemoteHangup(CallSessionHandler.this.currentCall) ? ""
				    : null;
			}
			if (action.equals("session-accept")) {
			    return CallSessionHandler.this
				.handleAccept(
				    CallSessionHandler.this.currentCall,
				    session) ? "" : null;
			}
			if (action.equals("session-reject")) {
			    CallSessionHandler.this.destroyCall(
				CallSessionHandler.this.currentCall,
				CallEndReason.RemoteReject);
			    return "";
			}
			if (action.equals("transport-info")) {
			    return CallSessionHandler
				.handleTransportInfo(
				    CallSessionHandler.this.currentCall,
				    session) ? "" : null;
			}
			if (action.equals("media-start")) {
			    return CallSessionHandler.this
				.handleRouteInfo(
				    CallSessionHandler.this.currentCall,
				    session) ? "" : null;
			}
		    }
		    return null;
		}
	    });
    }

    /**
     * Common route for endings started on this side (hang-up, reject, connection loss); it only
     * delegates to destroyCall.
     */
    protected final void endCall(final Call call,
	final CallEndReason reason) {
	destroyCall(call, reason);
    }

    /**
     * Acts only on the current call and logs anything else. Order matters: the state and reason
     * are set and currentCall is cleared before listeners are notified, so a listener that reads
     * getCurrentCall sees null, and later callbacks for this call become no-ops.
     */
    protected final void destroyCall(final Call call,
	final CallEndReason reason) {
	if (call != null && call == currentCall) {
	    final AbstractMessageStore messageStore = getModule(AbstractMessageStore.class);
	    final boolean answered = call.mediaStarted;
	    // The message store is refreshed for outgoing calls and for incoming calls whose media
	    // started; an incoming call ended before media started, or a handler with no store module,
	    // skips the refresh.
	    if ((!call.outgoing && !answered)
		|| messageStore == null) {
		// do nothing
	    } else {
		MessageType messageType = null;
		switch (reason) {
		case UserHangup:
		case ConnectionLost:
		    messageType = MessageType.MessageTypeOutgoing;
		    break;
		default:
		    messageType = MessageType.MessageTypeIncoming;
		    break;
		}
		messageStore.refresh();
	    }
	    call.state = CallState2.Terminated;
	    call.setEndReason(reason);
	    currentCall = null;
	    notifyListeners(CallEvent.Terminated, call);
	    // ICE release is handed to the connection's scheduler when a connection exists, and
	    // otherwise runs at once on the calling thread.
	    if (connection != null) {
		connection.scheduler
			.schedule(new CancellableTask() {
			    @Override
			    public final void run() {
				call.releaseIce();
			    }
			});
	    } else {
		call.releaseIce();
	    }
	} else {
	    log.warn("Attempting to destroy unknown call");
	}
    }

    public final Call getCurrentCall() {
	return currentCall;
    }

    /**
     * Makes sure a local address exists and then starts ICE. For server-media calls it only starts
     * discovery (with no follow-up) when the address is missing, and never starts ICE itself. For
     * other calls a missing address leads to discovery, whose follow-up re-enters this method to
     * reach startIce.
     */
    public final void startDiscoverLocalCandidates(final Call call) {
	if (call != currentCall) {
	    CallSessionHandler.log
		    .info("Call is gone in startDiscoverLocalCandidates");
	} else {
	    final Inet4Address alreadyExistingLocalAddress = call.localAddress;
	    if (call.serverMedia) {
		if (alreadyExistingLocalAddress != null) {
		    return;
		}
		call.state = call.outgoing ? CallState2.ReachabilityCheckForOutboud
			: CallState2.ReachabilityCheckForInbound;
		call.state = call.outgoing ? CallState2.ReachabilityCheckForOutboud
			: CallState2.ReachabilityCheckForInbound;
		discoverLocalCandidates(call, null);
		return;
	    }
	    // Peer-to-peer media expects the address to be known by now; if it is not, discovery runs
	    // and this method is retried from its callback.
	    if (alreadyExistingLocalAddress == null) {
		CallSessionHandler.log
			.warn("We expect to know local address by this point, but don't");
		call.state = call.outgoing ? CallState2.ReachabilityCheckForOutboud
			: CallState2.ReachabilityCheckForInbound;
		discoverLocalCandidates(call, new Runnable() {
		    @Override
		    public final void run() {
			startDiscoverLocalCandidates(call);
		    }
		});
	    } else {
		CallSessionHandler.log.info(
			"Will use {} for ICE",
			alreadyExistingLocalAddress);
		call.startIce(alreadyExistingLocalAddress);
	    }
	}
    }

    /**
     * Hook that subclasses can use to refuse new calls; both startCall and handleInitiate consult
     * it. The base class always allows them.
     */
    protected boolean canStartCall() {
	return true;
    }

    /**
     * Returns null, with no call created, when calls are refused or the target is null. Otherwise
     * the call becomes current at once, even before its initiate is sent.
     */
    public Call startCall(final String conversationTarget,
	final String sessionId, final ResultHandler<Call> discoveredCall) {
	if (!canStartCall()) {
	    CallSessionHandler.log.warn(
		"Cannot proceed with call to {} now", conversationTarget);
	    return null;
	}
	if (conversationTarget == null) {
	    return null;
	}
	// The host check on the target picks the alternate session format; every other target gets the
	// default one.
	final SessionFormat format = (ActivityThemer.isVoiceGoogleHost(conversationTarget) ? SessionFormat
		.getAlternateFormat() : SessionFormat.getSessionFormat());
	final Call call = createCall(format, null);
	call.peer = conversationTarget;
	call.initiator = connection.getBoundJid();
	call.outgoing = true;
	call.state = CallState2.ReachabilityCheckForOutboud;
	// The caller's handler receives the call before it becomes current and before listeners hear
	// Created.
	if (discoveredCall != null) {
	    discoveredCall.accept(call);
	}
	currentCall = call;
	notifyListeners(CallEvent.Created, call);
	// Relay setup waits for local discovery; its callback sends the initiate. An IOException from
	// the relay request is only logged, and the call stays current.
	discoverLocalCandidates(call, new Runnable() {
	    @Override
	    public final void run() {
		try {
		    requestRelayConfig(call);
		} catch (IOException e) {
		    CallSessionHandler.getLog().warn(
			"Cannot make call", e);
		}
	    }
	});
	// A non-empty session id from the caller replaces whatever id the Call chose when it was
	// created with a null id.
	if (!StringUtils.isEmpty(sessionId)) {
	    call.sessionId = sessionId;
	}
	return call;
    }

    /**
     * Factory hook so subclasses can supply their own Call type; the id is null for outgoing calls
     * and the remote session id for incoming ones.
     */
    protected Call createCall(final SessionFormat format, final String id) {
	return new Call(this, format, id);
    }

    public void onEvent(final CallListener listener) {
    }

    protected CallComponent createCandidateProvider(final Call call) {
	return null;
    }

    /**
     * Discovery follows the relay flag, which is false in this class, so the base handler always
     * takes the shortcut that reuses the connection's address.
     */
    protected boolean shouldDiscoverLocalCandidates() {
	return isRelayEnabled();
    }

    /**
     * Three outcomes. For a call that is not current it returns without running the runnable. If
     * the address is already known, the runnable runs synchronously on this thread. If discovery
     * is disabled, the connection's address is stored and the runnable runs. Otherwise the call's
     * state and listeners are updated and the runnable is left in a PendingCallAction for
     * ReachabilityChecker.
     */
    public void discoverLocalCandidates(final Call call,
	final Runnable runnable) {
	if (call != currentCall) {
	    log.warn("Call {} is not current {}", call, currentCall);
	    return;
	}
	if (call.localAddressKnown) {
	    if (runnable != null) {
		runnable.run();
	    }
	    return;
	}
	final Logger log3 = CallSessionHandler.log;
	// The cast requires the connection's remote address to be IPv4; an IPv6 address throws
	// ClassCastException.
	final Inet4Address localAddress = (Inet4Address) connection
		.getRemoteAddress().getAddress();
	final Logger log4 = CallSessionHandler.log;
	AddressUtil.formatAddress(localAddress);
	if (!shouldDiscoverLocalCandidates()) {
	    final Logger log5 = CallSessionHandler.log;
	    AddressUtil.formatAddress(localAddress);
	    call.localAddress = localAddress;
	    call.localAddressKnown = true;
	    if (runnable != null) {
		runnable.run();
	    }
	    return;
	}
	call.state = call.outgoing ? CallState2.ReachabilityCheckForOutboud
		: CallState2.ReachabilityCheckForInbound;
	final CallEvent event = (call.outgoing ? CallEvent.OutboundDiscoveringNetwork
		: CallEvent.InboundDiscoveringNetwork);
	final Logger log6 = CallSessionHandler.log;
	notifyListeners(event, call);
	ReachabilityChecker
		.register(new PendingCallAction(this, call, runnable));
    }

    /**
     * Relay flag; it feeds shouldDiscoverLocalCandidates, both relay requests and the transcode
     * lookup in sendAccept. False in this class.
     */
    protected boolean isRelayEnabled() {
	return false;
    }

    /**
     * The relay callback does not re-check the call itself; sendInitiate drops it if the call has
     * ended by then.
     */
    protected final void requestRelayConfig(final Call call)
	    throws IOException {
	if (call != currentCall) {
	    CallSessionHandler.log.warn("Opps, call is gone already");
	} else {
	    getModule(RelayService.class)
		    .requestRelay(new RelayCallback() {
			@Override
			public final void onRelayReady(
			    final ServerConfigProvider relay) {
			    call.relayConfig = relay;
			    sendInitiate(call);
			}
		    }, call.peer, isRelayEnabled());
	}
    }

    /**
     * Builds the initiate payload as start element, then codec list, then end element, using the
     * call's own session format. Subclasses can override it to add content.
     */
    protected void writeInitiate(final Call call,
	final StringBuilder sb) {
	call.settings.writeStart(sb, "initiate", call);
	call.writeCodecs(sb);
	call.settings.writeEnd(sb);
    }

    /**
     * State and listeners move to SentOutboundRequest before the stanza is sent. A result reply
     * goes to handleRinging and an error reply to handleError. A write failure ends the call with
     * SessionError.
     */
    protected final void sendInitiate(final Call call) {
	if (call != currentCall) {
	    CallSessionHandler.log.warn("Call is gone");
	} else {
	    final StringBuilder inviteStanza = new StringBuilder();
	    writeInitiate(call, inviteStanza);
	    call.state = CallState2.SentOutboundRequest;
	    notifyListeners(CallEvent.OutboundSentRequest, call);
	    try {
		getSession().sender.sendIq("set", call.peer,
		    inviteStanza.toString(), new StanzaListener() {
			@Override
			public final void handle(
			    final XmlElement message) {
			    handleRinging(call, message);
			}
		    }, new StanzaListener() {
			@Override
			public final void handle(
			    final XmlElement errorStanza) {
			    handleError(call, errorStanza);
			}
		    });
	    } catch (IOException e) {
		CallSessionHandler.log.warn(
		    "Cannot write call stanza", e);
		final CallEndReason reason = CallEndReason.SessionError;
		e.getMessage();
		destroyCall(call, reason);
	    }
	}
    }

    /**
     * Redials the same Call at a redirect target. The length is checked before the "xmpp:" prefix
     * is stripped, so "xmpp:a" (6 characters) dials "a", while "xmpp:" alone or any target under 6
     * characters returns false without sending anything.
     */
    private boolean dialTarget(final Call call,
	final String callTarget) {
	boolean dialed = false;
	if (callTarget != null && callTarget.length() >= 6) {
	    final String target = callTarget.startsWith("xmpp:") ? callTarget
		    .substring(5) : callTarget;
	    call.peer = target;
	    sendInitiate(call);
	    dialed = true;
	}
	return dialed;
    }

    /**
     * Only an unanswered inbound call can be answered, and the result is true only when an answer
     * was started. A second answer in the Answering state is logged and returns false.
     */
    public final boolean answerCall(final Call call) {
	boolean r = false;
	if (call != currentCall) {
	    CallSessionHandler.log.warn(
		"Trying to answer non-current call {} (current call is {})",
		call, currentCall);
	} else {
	    final CallState2 state = call.state;
	    switch (state) {
	    case OfferedToMe:
	    case ReachabilityCheckForInbound:
		call.state = CallState2.Answering;
		// With a known local address the accept goes out now; otherwise it waits for discovery.
		if (call.localAddress != null) {
		    sendAccept(call);
		} else {
		    discoverLocalCandidates(call,
			new Runnable() {
			    @Override
			    public final void run() {
				sendAccept(call);
			    }
			});
		}
		r = true;
		break;
	    case Answering: {
		CallSessionHandler.log.info(
		    "Already answering call {}", call);
		break;
	    }
	    default: {
		CallSessionHandler.log.warn(
		    "Cannot answer call {}", call);
		break;
	    }
	    }
	}
	return r;
    }

    /**
     * Writes accept, codecs and, for server-media calls whose relay service returns a transcode
     * mode other than No, an escaped requested-relay element. A result reply marks the call
     * established and an error reply terminates it with SessionError. A write failure is only
     * logged, and InboundAnswering is still notified.
     */
    final void sendAccept(final Call call) {
	if (call == currentCall && call != null) {
	    call.state = CallState2.Answering;
	    final StringBuilder sb = new StringBuilder();
	    call.settings.writeStart(sb, "accept", call);
	    call.writeCodecs(sb);
	    if (call.serverMedia) {
		final RelayService relayService = getModule(RelayService.class);
		final String peer = call.peer;
		final Inet4Address la = call.localAddress;
		final boolean useDefaultServer = isRelayEnabled();
		final AudioQuality desiredAudioQuality = relayService.getTranscodeMode(
		    peer, useDefaultServer);
		if (desiredAudioQuality != AudioQuality.No) {
		    final String relayName = relayService.buildTranscodeUrl(peer,
			desiredAudioQuality);
		    sb.append("<requested-relay>");
		    sb.append(XmlEscaper
			    .escape(relayName));
		    sb.append("</requested-relay>");
		}
	    }
	    call.settings.writeEnd(sb);
	    try {
		getSession().sender.sendIq("set", call.peer,
		    sb.toString(), new StanzaListener() {
			@Override
			public final void handle(
			    final XmlElement message) {
			    markEstablished(call);
			}
		    }, new StanzaListener() {
			@Override
			public final void handle(
			    final XmlElement message) {
			    terminateCall(call, CallEndReason.SessionError);
			}
		    });
	    } catch (IOException e) {
		CallSessionHandler.log.warn("Cannot send accept",
		    e);
	    }
	    notifyListeners(CallEvent.InboundAnswering, call);
	}
    }

    /**
     * Hang-up from the local user; it follows terminateCall's rules with reason UserHangup.
     */
    public void hangUp(final Call call) {
	terminateCall(call, CallEndReason.UserHangup);
    }

    /**
     * An inbound call that was never answered is rejected rather than terminated. Any other call
     * gets a terminate stanza with a success reason and then ends locally, even if sending failed.
     */
    protected final void terminateCall(final Call call,
	final CallEndReason reason) {
	if (call == currentCall) {
	    final CallState2 s = call.getState();
	    switch (s) {
	    case OfferedToMe:
	    case ReachabilityCheckForInbound:
		rejectCall(call, reason);
		break;
	    default:
		final StringBuilder sb = new StringBuilder();
		call.settings.writeStart(sb, "terminate", call);
		// The reason element always uses the session namespace prefix, whichever format the call
		// uses.
		sb.append("<ses:reason xmlns:ses=\"http://www.google.com/session\"><ses:success/></ses:reason>");
		call.settings.writeEnd(sb);
		try {
		    getSession().sender.sendIq("set", call.peer,
			sb.toString(), null, null);
		} catch (IOException e) {
		    CallSessionHandler.log.warn(
			"Cannot send hangup stanza", e);
		}
		endCall(call, reason);
		break;
	    }
	}
    }

    /**
     * Sends an empty reject for the current call and ends it locally whether or not the stanza
     * could be written.
     */
    private void rejectCall(final Call call,
	final CallEndReason reason) {
	if (call == currentCall) {
	    final StringBuilder sb = new StringBuilder();
	    call.settings.writeStart(sb, "reject", call);
	    call.settings.writeEnd(sb);
	    try {
		getSession().sender.sendIq("set", call.peer,
		    sb.toString(), null, null);
	    } catch (IOException e) {
		CallSessionHandler.log.warn(
		    "Cannot send hangup stanza", e);
	    }
	    endCall(call, reason);
	}
    }

    /**
     * Always returns true, so even a refused or codec-less initiate counts as handled.
     * server-media is read with Boolean.parseBoolean, so only "true" in any case enables it and an
     * absent attribute disables it. Without a description element the call is rejected and never
     * becomes current.
     */
    private boolean handleInitiate(final XmlElement xmlElement,
	final SessionFormat format, final String sessionId) {
	if (!canStartCall()) {
	    rejectSession(xmlElement, "Busy Now");
	} else {
	    final Call call = createCall(format, sessionId);
	    call.peer = xmlElement.attributes.get("initiator");
	    call.callerLocation = xmlElement.attributes
		    .get("caller-location");
	    call.initiator = call.peer;
	    call.serverMedia = Boolean
		    .parseBoolean(xmlElement.attributes.get("server-media"));
	    call.outgoing = false;
	    call.state = CallState2.OfferedToMe;
	    final XmlElement descriptionElement = format
		    .getDescriptionElement(xmlElement);
	    if (descriptionElement == null) {
		rejectSession(xmlElement,
		    "No Codec Offered");
	    } else {
		// The offered codecs are stored rather than negotiated here; retrieveRelayConfig
		// negotiates them once discovery finishes.
		call.codecElement = descriptionElement;
		onSessionInfo(call, xmlElement);
		currentCall = call;
		notifyListeners(CallEvent.InboundRinging, call);
		final CallNotifier notifier = getModule(CallNotifier.class);
		if (notifier != null) {
		    final String sender = call.peer;
		    CallNotifier.prepare();
		}
		this.discoverLocalCandidates(call, new Runnable() {
		    @Override
		    public final void run() {
			try {
			    retrieveRelayConfig(call);
			} catch (IOException e) {
			    getLog().warn(
				"Cannot retrieve relay config", e);
			}
		    }
		});
	    }
	}
	return true;
    }

    /**
     * Hook run before an inbound call becomes current; it does nothing in this class.
     */
    public void onSessionInfo(final Call call,
	final XmlElement session) {
    }

    /**
     * Relay handling has three cases. An existing relay config goes straight to
     * startDiscoverLocalCandidates. A call without server media requests a relay first. A
     * server-media call without a config does nothing relay-related here.
     */
    final void retrieveRelayConfig(final Call call)
	    throws IOException {
	if (call != currentCall) {
	    CallSessionHandler.log.warn(
		"Cannot retrieve relay config for {} - it's gone already",
		call);
	} else {
	    Inet4Address localAddr = call.localAddress;
	    boolean allowDefaultRelay = isRelayEnabled();
	    if (call.relayConfig != null) {
		startDiscoverLocalCandidates(call);
	    } else if (!call.serverMedia) {
		final RelayService relayService = getModule(RelayService.class);
		relayService.requestRelay(
		    new RelayCallback() {
			@Override
			public final void onRelayReady(
			    final ServerConfigProvider relay) {
			    // The relay answer can arrive after the call has ended or been replaced, so the
			    // config is only stored for the still-current call.
			    if (call == currentCallOf(CallSessionHandler.this)) {
				call.relayConfig = relay;
				startDiscoverLocalCandidates(call);
			    }
			}
		    }, call.peer, allowDefaultRelay);
	    }
	    final XmlElement codecElement = call.codecElement;
	    if (codecElement != null) {
		// The stored codec element is cleared before negotiation, so a later pass through this
		// method, such as the one from handleRouteInfo, does not negotiate again; a failed
		// negotiation rejects the call with NoCommonCodec.
		call.codecElement = null;
		if (!call.negotiateCodecs(codecElement)) {
		    CallSessionHandler.log
			    .warn("No supported codec had been offered, will decline the call");
		    this.rejectCall(call,
			CallEndReason.NoCommonCodec);
		}
	    }
	}
    }

    /**
     * Parses the candidates in the call's own format into a sink bound to that call, and always
     * reports the stanza as handled.
     */
    private static boolean handleTransportInfo(final Call call,
	final XmlElement xmlElement) {
	call.settings.parseCandidates(xmlElement, new SessionFormat.CandidateSink(call));
	return true;
    }

    /**
     * Nothing is sent when writeCandidates returns false. A result reply enables outbound media
     * only if the call is still current. Error replies are ignored. A write failure ends the call
     * with SessionError.
     */
    protected final void sendCandidates(final Call call,
	final LocalCandidate[] list) {
	if (call == currentCall) {
	    final StringBuilder sb = new StringBuilder();
	    boolean ok = call.settings.writeCandidates(sb,
		    Arrays.asList(list), call);
	    if (ok) {
		try {
		    getSession().sender.sendIq(
			"set",
			call.peer,
			sb.toString(),
			new StanzaListener() {
			    @Override
			    public final void handle(
				final XmlElement response) {
				if (currentCallOf(CallSessionHandler.this) == call) {
				    call.enableOutbound();
				}
			    }
			},
			new StanzaListener() {
			    @Override
			    public final void handle(
				final XmlElement errorStanza) {
				if (currentCallOf(CallSessionHandler.this) != call) {
				}
			    }
			});
		} catch (final IOException e) {
		    CallSessionHandler.log.warn(
			"Cannot send candidates", e);
		    this.destroyCall(call,
			CallEndReason.SessionError);
		}
	    }
	}
    }

    /**
     * Negotiates the codecs in the peer's accept. With no common codec the call ends with
     * NoCommonCodec; otherwise it becomes established. It returns true either way and false only
     * for a non-current call.
     */
    final boolean handleAccept(final Call call,
	final XmlElement message) {
	if (currentCall != call) {
	    return false;
	}
	if (!call.negotiateCodecs(call.settings
		.getDescriptionElement(message))) {
	    log.warn("No supported codec offered. At least PCMU is expected");
	    destroyCall(call, CallEndReason.NoCommonCodec);
	} else {
	    markEstablished(call);
	}
	return true;
    }

    /**
     * Shared by both directions: the reply to our accept on inbound calls and the peer's accept on
     * outbound ones. Media is started before the state becomes Connected and listeners hear
     * Established.
     */
    final void markEstablished(final Call call) {
	if (call == currentCall) {
	    call.startMedia();
	    final AbstractMessageStore messageStore = getModule(AbstractMessageStore.class);
	    if (messageStore != null) {
		messageStore.refresh();
	    }
	    call.state = CallState2.Connected;
	    notifyListeners(CallEvent.Established, call);
	}
    }

    /**
     * Always reports the stanza as handled; destroyCall only logs when the call is not current.
     */
    final boolean handleRemoteHangup(final Call call) {
	this.destroyCall(call, CallEndReason.RemoteHangup);
	return true;
    }

    /**
     * Only writes an error log entry with the session and the reason.
     */
    private static void rejectSession(
	final XmlElement session, final String reason) {
	CallSessionHandler.log.error(
	    "Rejecting xmpp session {} because {}", session,
	    reason);
    }

    /**
     * Builds a local or remote candidate from route attributes. port and generation must be
     * integer strings and preference a float string, otherwise parsing throws. Types map local to
     * Host, stun to Reflexive and relay to Relayed; any other value leaves the type unset.
     */
    private static Candidate parseCandidate(
	final XmlElement c, final boolean ourSide) {
	Candidate candidate = null;
	final InetSocketAddress address = SocketAddressCache
		.getSocketAddress(c.attributes.get("address"),
		    Integer.parseInt(c.attributes.get("port")));
	if (ourSide) {
	    candidate = new LocalCandidate(address);
	} else {
	    candidate = new RemoteCandidate(address);
	}
	candidate.trusted = true;
	candidate.weight = Float.parseFloat(c.attributes
		.get("preference"));
	candidate.foundation = c.attributes.get("network");
	candidate.username = c.attributes.get("username");
	candidate.password = c.attributes.get("password");
	candidate.localPreference = Integer.parseInt(c.attributes
		.get("generation"));
	final String t = c.attributes.get("type");
	if (StringUtils.areEqual(t, "local")) {
	    candidate.type = CandidateType.Host;
	} else if (StringUtils.areEqual(t, "stun")) {
	    candidate.type = CandidateType.Reflexive;
	} else if (StringUtils.areEqual(t, "relay")) {
	    candidate.type = CandidateType.Relayed;
	}
	return candidate;
    }

    /**
     * Accepts only a current server-media call with a route child. Any value of "has" other than
     * exactly "false", including a missing one, counts as a relay route. Example: has="true"
     * builds a RelayConfig from the relay, local and remote children, while has="false" marks a
     * direct route.
     */
    final boolean handleRouteInfo(final Call call,
	final XmlElement e) {
	if (currentCall != call) {
	    return false;
	}
	if (!call.serverMedia) {
	    return false;
	}
	final XmlElement route = e.getChild("route");
	if (route == null) {
	    return false;
	}
	final boolean hasRelay = !StringUtils.areEqual(
	    "false", route.attributes.get("has"));
	if (hasRelay) {
	    final LocalCandidate local = (LocalCandidate) parseCandidate(
		route.getChild("local"), true);
	    final RemoteCandidate remote = (RemoteCandidate) parseCandidate(
		route.getChild("remote"), false);
	    call.relayConfig = new RelayConfig(
		route.getChild("relay"), local, remote);
	} else {
	    call.directRoute = true;
	}
	call.routeGeneration = Integer.parseInt(route.attributes
		.get("generation"));
	// Clearing serverMedia makes retrieveRelayConfig take its peer-to-peer path: an existing relay
	// config goes to ICE, and a direct route with no config requests a relay. A second media-start
	// for the same call then returns false.
	call.serverMedia = false;
	try {
	    retrieveRelayConfig(call);
	} catch (final IOException e2) {
	    CallSessionHandler.log
		    .info("Cannot retrieve relay config for inbound call after restarting media",
			e2);
	}
	return true;
    }

    public final void addListener(
	final CallStateListener listener) {
	this.listeners.put(listener, listener);
    }

    /**
     * Each listener is called in turn. A RuntimeException from one listener is logged and the rest
     * are still notified; Errors are not caught.
     */
    private void notifyListeners(final CallEvent e,
	final Call call) {
	for (final CallStateListener listener : this.listeners
		.keySet()) {
	    try {
		listener.onStateChanged(this, call, e);
	    } catch (final RuntimeException t) {
		CallSessionHandler.log.warn(
		    "An exception occurred during processing notification "
			+ e, t);
	    }
	}
    }

    /**
     * Reply to our initiate: the outgoing call moves to IamOffering, listeners hear
     * OutboundRinging, and ICE setup begins.
     */
    public boolean handleRinging(final Call call,
	final XmlElement e) {
	if (this.currentCall != call) {
	    return false;
	}
	call.state = CallState2.IamOffering;
	this.notifyListeners(CallEvent.OutboundRinging, call);
	this.startDiscoverLocalCandidates(call);
	return true;
    }

    /**
     * A null stanza ends the call with SessionError. Error codes 301, 302 or 303 with non-empty
     * redirect text redial the same call and keep it current. Every other case, including a
     * redirect that dialTarget refuses, ends the call with SessionError.
     */
    public boolean handleError(final Call call,
	final XmlElement e) {
	if (this.currentCall != call) {
	    CallSessionHandler.log
		    .info("Got an error on obsolete call");
	    return false;
	}
	if (e == null) {
	    this.destroyCall(call, CallEndReason.SessionError);
	    return true;
	}
	final XmlElement error = e.getChild("error");
	if (error != null) {
	    final String code = error.attributes.get("code");
	    if (StringUtils.areEqual(code, "301")
		|| StringUtils.areEqual(code, "302")
		|| StringUtils.areEqual(code, "303")) {
		final XmlElement redirect = error
			.getChild("redirect");
		final String target = (redirect != null) ? redirect.text
			: null;
		if (!StringUtils.isEmpty(target)) {
		    if (this.dialTarget(call, target)) {
			return true;
		    }
		}
	    }
	}
	final XmlElement errorText = (error != null) ? error.getChild("text")
		: null;
	final String errorDescription = (errorText != null) ? errorText.text
		: null;
	if (StringUtils.isEmpty(errorDescription)) {
	    final XmlElement firstChild = (error != null) ? error.getFirstChild()
		    : null;
	    final String n = (firstChild != null) ? firstChild.name
		    : null;
	    new StringBuilder().append(connection.getConfig().vendor)
		    .append(" responded: ").append(n).toString();
	}
	this.destroyCall(call, CallEndReason.SessionError);
	return true;
    }
}
