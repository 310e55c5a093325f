// Part of the stand-in for the app's own backend (see Backend): call signalling (the Google
// session dialect the app writes, and Jingle passed through), a call peer for numbers outside the
// service, the call log, voicemail, and the relay answers (google:jingleinfo, ringlet relay).
// An outgoing call's initiate gets a result (ringing, with the rate of its destination); a call to
// a connected account rings that account, any other number is answered by the peer after
// stub.call.answer.ms with PCMU and a host candidate of a UdpPeer. Incoming calls are a server
// command of its own (Backend.callUser); one to an account with no stream is logged as missed.
package stubserver;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import unnamed.XmlElement;

/** Calls, call log and voicemail. */
final class Calls {
	static final String PHONE = "http://www.google.com/session/phone";

	private final Backend backend;
	private final Store store;
	final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	/** The STUN server named in relay answers. */
	final UdpPeer stun;
	/** Whether the peer answers calls to outside numbers. */
	volatile boolean peerAnswers = true;

	/** One call: the app's side, and the other side (an account, or the peer with its media). */
	final class Call {
		final String sid;
		final String guid = UUID.randomUUID().toString();
		final boolean outgoing;
		final Framed.Stream app;
		/** How the app names the other side. */
		final String peer;
		/** The other side's number, for the call logs. */
		final String number;
		final String remoteName;
		final long started = System.currentTimeMillis();
		Framed.Stream other;
		UdpPeer media;
		long answered;
		boolean ended;

		Call(String sid, boolean outgoing, Framed.Stream app, String peer, String number, String remoteName) {
			this.sid = sid;
			this.outgoing = outgoing;
			this.app = app;
			this.peer = peer;
			this.number = number;
			this.remoteName = remoteName;
		}

		/** How the other account names the app's side. */
		String appAddress() {
			return Numbers.isPhone(Messaging.numberOf(app.account)) ? Numbers.address(app.account.number) : app.account.jid();
		}
	}

	Calls(Backend backend) throws SocketException {
		this.backend = backend;
		this.store = backend.store;
		stun = new UdpPeer("stub-backend-stun");
	}

	void close() {
		stun.close();
		for (Call call : calls.values()) {
			if (call.media != null) {
				call.media.close();
			}
		}
		calls.clear();
	}

	// ---- signalling ----------------------------------------------------------------------------

	/** An iq set with a Google session or Jingle element, to a call peer. */
	void session(Framed.Stream from, XmlElement iq, XmlElement session) {
		boolean jingle = session.name.equals("jingle");
		String sid = session.attributes.get(jingle ? "sid" : "id");
		String action = session.attributes.get(jingle ? "action" : "type");
		action = action == null ? "" : action.replace("session-", "").replace("transport-info", "candidates");
		Call call = sid == null ? null : calls.get(sid);
		if (action.equals("initiate") && call == null) {
			outgoing(from, iq, session, sid);
			return;
		}
		if (call == null) {
			backend.stanzas.error(from, iq, "item-not-found", "No such call");
			return;
		}
		backend.stanzas.result(from, iq, null);
		boolean fromApp = from.client == call.app.client && from.slot == call.app.slot;
		Framed.Stream to = fromApp ? call.other : call.app;
		if (to != null) {
			// two accounts: the stanza goes on, with the caller named as the receiver knows it
			String caller = call.outgoing ? (fromApp ? call.appAddress() : call.app.jid) : call.peer;
			session.attributes.put("initiator", caller);
			if (!jingle && session.prefix != null) {
				session.attributes.put("xmlns:" + session.prefix, Stanzas.SESSION);
			} else if (jingle) {
				session.attributes.put(session.prefix == null ? "xmlns" : "xmlns:" + session.prefix, Stanzas.JINGLE);
			}
			XmlElement forward = Xml.el("iq", "type", "set", "id", backend.stanzas.pushId(), "from",
					fromApp ? call.appAddress() : call.peer, "to", to.jid);
			forward.children.add(session);
			to.push(forward);
		}
		if (action.equals("accept")) {
			call.answered = System.currentTimeMillis();
			if (call.other == null) {
				// the app took a call of the peer's: the peer's media comes in
				candidates(call);
			}
		} else if (action.equals("terminate") || action.equals("reject")) {
			end(call);
		}
	}

	private void outgoing(Framed.Stream from, XmlElement iq, XmlElement session, String sid) {
		String to = iq.attributes.get("to");
		Store.Account target;
		synchronized (store) {
			target = store.byAddress(to);
		}
		String number = target != null ? Messaging.numberOf(target) : Numbers.isPhone(to) ? Numbers.e164(to) : Numbers.local(to);
		final Call call = new Call(sid, true, from, to, number, target != null ? target.name() : session.attributes.get("remote-name"));
		calls.put(sid, call);
		backend.stanzas.result(from, iq, Xml.text("ringing", call.guid, "xmlns", PHONE, "call-rate", rate(number)));
		List<Framed.Stream> streams = target == null ? new ArrayList<Framed.Stream>() : backend.framed.streamsOf(target);
		if (!streams.isEmpty() && target != from.account) {
			call.other = streams.get(0);
			XmlElement initiate = sessionElement(call, "initiate", call.appAddress());
			initiate.attributes.put("guid", call.guid);
			initiate.attributes.put("remote-name", from.account.name());
			XmlElement description = session.getChild("description");
			initiate.addChild(description != null ? description : pcmu());
			XmlElement push = Xml.el("iq", "type", "set", "id", backend.stanzas.pushId(), "from", call.appAddress(), "to",
					call.other.jid);
			push.addChild(initiate);
			call.other.push(push);
			return;
		}
		if (peerAnswers) {
			backend.timer.schedule(new Runnable() {
				@Override
				public void run() {
					if (!call.ended && call.answered == 0) {
						call.answered = System.currentTimeMillis();
						XmlElement accept = sessionElement(call, "accept", call.app.jid);
						accept.addChild(pcmu());
						push(call, accept);
						candidates(call);
					}
				}
			}, Long.getLong("stub.call.answer.ms", 2000L), TimeUnit.MILLISECONDS);
		}
	}

	/** The rate of a call to this number: that of the longest country code of stub.call.rates it starts with, or none. */
	static String rate(String number) {
		String rate = null;
		int longest = 0;
		for (String entry : System.getProperty("stub.call.rates", Backend.DEFAULT_RATES).split(";")) {
			String[] f = entry.trim().split("=");
			if (f.length == 2 && f[0].length() > longest && number.startsWith("+" + f[0])) {
				rate = f[1];
				longest = f[0].length();
			}
		}
		return rate;
	}

	/** A call from outside to an account: the initiate goes to its first stream. */
	Call incoming(Store.Account account, String fromNumber, String remoteName) {
		List<Framed.Stream> streams = backend.framed.streamsOf(account);
		if (streams.isEmpty()) {
			// nobody to ring: the call stays in the account's log as a missed one
			synchronized (store) {
				long now = System.currentTimeMillis();
				account.calls.add(new Store.CallEntry(UUID.randomUUID().toString(), store.tick(), now, true,
						Numbers.isPhone(fromNumber) ? Numbers.e164(fromNumber) : fromNumber, Messaging.numberOf(account), 0, true,
						remoteName));
			}
			return null;
		}
		// a phone number reaches a Google account from its Google Voice address
		String peer = !Numbers.isPhone(fromNumber) ? fromNumber : "Google".equals(Xml.childText(streams.get(0).config, "vendor"))
				? Numbers.e164(fromNumber) + "@voice.google.com" : Numbers.address(fromNumber);
		final Call call = new Call(UUID.randomUUID().toString().replace("-", ""), false, streams.get(0), peer,
				Numbers.isPhone(fromNumber) ? Numbers.e164(fromNumber) : fromNumber, remoteName);
		calls.put(call.sid, call);
		XmlElement initiate = sessionElement(call, "initiate", peer);
		initiate.attributes.put("guid", call.guid);
		initiate.attributes.put("remote-name", remoteName);
		initiate.attributes.put("server-media", "false");
		initiate.addChild(pcmu());
		push(call, initiate);
		backend.timer.schedule(new Runnable() {
			@Override
			public void run() {
				if (!call.ended && call.answered == 0) {
					hangUp(call);
				}
			}
		}, Long.getLong("stub.call.ring.ms", 45000L), TimeUnit.MILLISECONDS);
		return call;
	}

	/** The other side hangs up. */
	void hangUp(Call call) {
		if (call.ended) {
			return;
		}
		XmlElement terminate = sessionElement(call, "terminate", call.outgoing ? call.app.jid : call.peer);
		push(call, terminate);
		if (call.other != null) {
			XmlElement other = sessionElement(call, "terminate", call.appAddress());
			XmlElement iq = Xml.el("iq", "type", "set", "id", backend.stanzas.pushId(), "from", call.appAddress(), "to",
					call.other.jid);
			iq.addChild(other);
			call.other.push(iq);
		}
		end(call);
	}

	private XmlElement sessionElement(Call call, String type, String initiator) {
		return Xml.el("ses:session", "type", type, "id", call.sid, "initiator", initiator, "xmlns:ses", Stanzas.SESSION);
	}

	private static XmlElement pcmu() {
		XmlElement description = Xml.el("description", "xmlns", PHONE);
		Xml.add(description, Xml.el("payload-type", "id", "0", "name", "PCMU", "clockrate", "8000"));
		Xml.add(description, Xml.el("payload-type", "id", "101", "name", "telephone-event", "clockrate", "8000"));
		return description;
	}

	/** A session stanza of the peer's to the app. */
	private void push(Call call, XmlElement session) {
		XmlElement iq = Xml.el("iq", "type", "set", "id", backend.stanzas.pushId(), "from", call.peer, "to", call.app.jid);
		iq.addChild(session);
		call.app.push(iq);
	}

	/** The peer's media: a host candidate on loopback that answers STUN and echoes RTP. */
	private void candidates(final Call call) {
		try {
			synchronized (call) {
				if (call.media == null) {
					call.media = new UdpPeer("stub-backend-call-" + call.sid);
				}
			}
		} catch (SocketException e) {
			Backend.LOG.warn("No media for call {}", call.sid, e);
			return;
		}
		if (!call.outgoing) {
			// a call from a number is screened: once the app took it, its key 2 declines it
			final UdpPeer media = call.media;
			media.digitListener = new UdpPeer.DigitListener() {
				@Override
				public void onDigit(char digit) {
					if (digit == '2' && media.digits().length() == 1) {
						hangUp(call);
					}
				}
			};
		}
		XmlElement candidates = sessionElement(call, "candidates", call.outgoing ? call.app.jid : call.peer);
		Xml.add(candidates, Xml.el("ses:candidate", "address", Backend.HOST, "port", String.valueOf(call.media.port()),
				"name", "rtp", "username", call.media.username, "password", call.media.password, "preference", "1.0",
				"protocol", "udp", "generation", "0", "network", "0", "type", "local"));
		push(call, candidates);
	}

	private void end(Call call) {
		synchronized (call) {
			if (call.ended) {
				return;
			}
			call.ended = true;
		}
		calls.remove(call.sid);
		long seconds = call.answered == 0 ? 0 : (System.currentTimeMillis() - call.answered + 500) / 1000;
		boolean missed = call.answered == 0;
		Store.Account app = call.app.account;
		Store.Account other = call.other != null ? call.other.account : null;
		synchronized (store) {
			String own = Messaging.numberOf(app);
			app.calls.add(call.outgoing ? new Store.CallEntry(call.guid, store.tick(), call.started, false, own, call.number, seconds, false,
					call.remoteName) : new Store.CallEntry(call.guid, store.tick(), call.started, true, call.number, own, seconds, missed,
					call.remoteName));
			if (other != null) {
				other.calls.add(new Store.CallEntry(call.guid, store.tick(), call.started, true, own, call.number, seconds, missed, app.name()));
			}
		}
		backend.stanzas.pushAll(app, Xml.el("call-log-notification"));
		if (other != null) {
			backend.stanzas.pushAll(other, Xml.el("call-log-notification"));
		}
	}

	/** A stream closed: its calls end. */
	void onStreamClosed(Framed.Stream stream) {
		for (Call call : new ArrayList<Call>(calls.values())) {
			if (call.app.client == stream.client && call.app.slot == stream.slot
					|| call.other != null && call.other.client == stream.client && call.other.slot == stream.slot) {
				hangUp(call);
			}
		}
	}

	Call callOf(Store.Account account) {
		for (Call call : calls.values()) {
			if (call.app.account == account || call.other != null && call.other.account == account) {
				return call;
			}
		}
		return null;
	}

	// ---- relay ---------------------------------------------------------------------------------

	/** Where the app gets its relay session (HttpRelayProvider asks http://HOST/create_session). */
	XmlElement jingleInfo() {
		XmlElement query = Xml.el("query", "xmlns", Stanzas.JINGLEINFO);
		XmlElement stunServers = Xml.add(query, Xml.el("stun"));
		Xml.add(stunServers, Xml.el("server", "host", Backend.HOST, "udp", String.valueOf(stun.port())));
		XmlElement relay = Xml.add(query, Xml.el("relay"));
		Xml.add(relay, Xml.text("token", UUID.randomUUID().toString()));
		int port = backend.httpPort;
		Xml.add(relay, Xml.el("server", "host", port == 80 ? Backend.HOST : Backend.HOST + ":" + port));
		return query;
	}

	/** The relay session's k=v lines: the STUN server doubles as relay address. */
	String relaySession() {
		return "username=" + stun.username + "\npassword=" + stun.password + "\nstun.ip=" + Backend.HOST + "\nstun.port=" + stun.port()
				+ "\nrelay.ip=" + Backend.HOST + "\nrelay.udp_port=" + stun.port() + "\n";
	}

	/** The transcoding relay of a call, at the quality the app asked for (q=h high, q=s standard). */
	XmlElement ringletRelay(String asked) {
		String quality = ("\n" + asked + "\n").contains("\nq=h\n") ? "8" : "5";
		return Xml.text("query", "username=" + stun.username + "\npassword=" + stun.password + "\nrelay.ip=" + Backend.HOST + "\nrelay.udp_port="
				+ stun.port() + "\ncomplexity=5\nquality=" + quality + "\nperceptual=false\nunsubscribe=false\ng=" + backend.geo() + "\n",
				"xmlns", Stanzas.RINGLET);
	}

	// ---- call log and voicemail ----------------------------------------------------------------

	void handle(Framed.Stream from, XmlElement stanza) {
		Store.Account a = from.account;
		String name = stanza.name;
		if (name.equals("calls-sync")) {
			syncCalls(from, Stanzas.number(stanza.attributes.get("cutoff")));
			return;
		}
		if (name.equals("vm-sync") || name.equals("vm-get-list")) {
			from.push(voicemailList(a));
			pushUnreadVoicemails(a);
			return;
		}
		boolean voicemailsChanged = false;
		synchronized (store) {
			if (name.equals("mark-calls-read")) {
				for (Store.CallEntry entry : a.calls) {
					entry.unread = false;
				}
			} else if (name.equals("call-delete")) {
				String guid = Xml.childText(stanza, "guid");
				for (Iterator<Store.CallEntry> i = a.calls.iterator(); i.hasNext(); ) {
					if (i.next().id.equals(guid)) {
						i.remove();
					}
				}
			} else if (name.equals("call-delete-all")) {
				a.calls.clear();
			} else if (name.equals("vm-mark-read") || name.equals("vm-delete")) {
				String id = stanza.attributes.get("id");
				for (Iterator<Store.Voicemail> i = a.voicemails.iterator(); i.hasNext(); ) {
					Store.Voicemail vm = i.next();
					if (vm.id.equals(id)) {
						vm.unread = false;
						if (name.equals("vm-delete")) {
							i.remove();
						}
						voicemailsChanged = true;
					}
				}
			} else {
				Backend.LOG.info("No handler for {}", stanza);
			}
		}
		if (name.equals("vm-delete")) {
			from.push(voicemailList(a));
		}
		if (voicemailsChanged) {
			pushUnreadVoicemails(a);
		}
	}

	/** The account's call log entries made after the cutoff (ms). */
	void syncCalls(Framed.Stream to, long cutoff) {
		XmlElement logs;
		synchronized (store) {
			logs = Xml.el("call-logs", "timestamp", String.valueOf(store.lastTick()));
			for (Store.CallEntry e : to.account.calls) {
				if (e.version > cutoff) {
					Xml.add(logs, Xml.el("call-log", "id", e.id, "timestamp", String.valueOf(e.timestamp), "direction",
							e.incoming ? "in" : "out", "from", e.from, "to", e.to, "duration", String.valueOf(e.seconds),
							"missed", String.valueOf(e.missed), "unread", String.valueOf(e.unread), "remote-name", e.remoteName,
							"version", String.valueOf(e.version)));
				}
			}
		}
		to.push(logs);
	}

	XmlElement voicemailList(Store.Account a) {
		XmlElement list = Xml.el("vm-list");
		synchronized (store) {
			for (Store.Voicemail vm : a.voicemails) {
				Xml.add(list, Xml.el("vm", "id", vm.id, "timestamp", String.valueOf(vm.timestamp), "from", vm.from, "length",
						String.valueOf(vm.seconds), "unread", String.valueOf(vm.unread), "resource-url",
						"http://media.example/vm/" + vm.id, "remote-name", vm.remoteName));
			}
		}
		return list;
	}

	void pushUnreadVoicemails(Store.Account a) {
		int unread = 0;
		synchronized (store) {
			for (Store.Voicemail vm : a.voicemails) {
				if (vm.unread) {
					unread++;
				}
			}
		}
		backend.stanzas.pushAll(a, Xml.text("vm-unread-count", String.valueOf(unread)));
	}

	Store.Voicemail voicemail(String id) {
		synchronized (store) {
			for (Store.Account account : store.accounts.values()) {
				for (Store.Voicemail vm : account.voicemails) {
					if (vm.id.equals(id)) {
						return vm;
					}
				}
			}
		}
		return null;
	}

	/** Leaves a voicemail: a tone of the given length, then the app is told. */
	Store.Voicemail addVoicemail(Store.Account a, String fromNumber, int seconds, String remoteName) {
		Store.Voicemail vm = new Store.Voicemail(store.tick(), Numbers.isPhone(fromNumber) ? Numbers.e164(fromNumber)
				: fromNumber, seconds, remoteName, Media.tone(440 + Math.abs(fromNumber.hashCode() % 400), seconds * 1000));
		synchronized (store) {
			a.voicemails.add(vm);
		}
		backend.stanzas.pushAll(a, Xml.el("vm-notification"));
		pushUnreadVoicemails(a);
		return vm;
	}
}
