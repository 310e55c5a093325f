// Part of the stand-in for the app's own backend (see Backend): the login document and the
// stanzas of the account streams and the elemental streams, answered from what the Store holds.
// Messages and groups are in Messaging, calls, call log and voicemail in Calls.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.XmlElement;

/** Answers what the app sends on its framed connection. */
final class Stanzas {
	static final String RVS = "http://www.elderix.com/rvs-p";
	static final String DIDS = "http://www.elderix.com/app/dids";
	static final String CREDITS = "http://www.messenger.example/kmvp-p";
	static final String GROUPS = "http://www.elderix.com/sip-msg";
	static final String MEDIA = "http://www.elderix.com/app/media";
	static final String ROSTER = "jabber:iq:roster";
	static final String JINGLEINFO = "google:jingleinfo";
	static final String RINGLET = "http://www.ringlet.example/app/relay";
	static final String SESSION = "http://www.google.com/session";
	static final String JINGLE = "urn:xmpp:jingle:1";

	private final Backend backend;
	private final Store store;
	private final SecureRandom random = new SecureRandom();
	private final AtomicLong pushes = new AtomicLong();
	/** Answers to tag-get pushes, by request id. */
	final Map<String, XmlElement> tagResults = new HashMap<String, XmlElement>();

	Stanzas(Backend backend) {
		this.backend = backend;
		this.store = backend.store;
	}

	String pushId() {
		return "push" + pushes.incrementAndGet();
	}

	// ---- login ---------------------------------------------------------------------------------

	/** A login document: one config per account stream being opened, and the elemental streams. */
	void login(Framed.Client client, XmlElement login) {
		client.login = new HashMap<String, String>(login.attributes);
		for (XmlElement config : login.getChildren("config")) {
			loginStream(client, Integer.parseInt(config.attributes.get("index")), config);
		}
		XmlElement elemental = login.getChild("elemental");
		if (elemental != null) {
			for (XmlElement stream : elemental.getChildren("stream")) {
				int slot = Integer.parseInt(stream.attributes.get("index"));
				boolean added;
				synchronized (client) {
					added = client.elementals.add(slot);
				}
				if (added) {
					client.push(slot, Xml.el("connection", "state", "ready", "jid", Store.DOMAIN).toString());
				}
			}
		}
		if (login.attributes.get("geo") == null) {
			client.command(Framed.GEO, backend.geo().getBytes(Framed.UTF8));
		}
	}

	private void loginStream(Framed.Client client, int slot, XmlElement config) {
		Framed.Stream stream = backend.framed.new Stream(client, slot, config);
		client.putStream(stream);
		String failure;
		Store.Account account = null;
		synchronized (store) {
			String token = Xml.childText(config, "fb-token");
			if ("Facebook".equals(Xml.childText(config, "vendor")) || token != null && !token.isEmpty()) {
				account = facebookAccount(Xml.childText(config, "fbid"), token, Xml.childText(config, "username"));
				failure = account == null ? "<failure><not-authorized code=\"errdet\" message=\"Facebook sign-in was not accepted.\"/></failure>" : null;
			} else {
				account = store.byEmail(Xml.childText(config, "username"));
				if (account != null && !account.password.equals(Xml.childText(config, "password"))) {
					account = null;
				}
				failure = account == null ? "<failure><not-authorized/></failure>" : null;
			}
		}
		if (account == null) {
			Backend.LOG.info("Login on slot {} refused", slot);
			stream.push(failure);
			return;
		}
		stream.account = account;
		account.keepAlive = client.login.get("keep-alive");
		// a Google account is bound under the address it signs in with
		stream.jid = ("Google".equals(Xml.childText(config, "vendor")) ? Xml.childText(config, "username") : account.jid()) + "/app" + slot;
		Backend.LOG.info("{} signed in on slot {} as {}", account.email, slot, stream.jid);
		stream.push(Xml.el("connection", "state", "ready", "jid", stream.jid));
		stream.push(vCard(account));
		stream.push(creditsBalance(account));
		if (account.mustConfirm && !account.emailValidated) {
			stream.push(Xml.el("acc-confirm-options", "fb", String.valueOf(System.getProperty("facebook.user.id") != null),
					"sms", "true", "purchase", "true"));
		}
		pushRoster(stream, account, null);
		presenceOfContacts(stream);
		broadcastPresence(stream, null);
		if (Xml.isTrue(Xml.childText(config, "server-sms"))) {
			backend.messaging.sync(stream, number(Xml.childText(config, "sms-cutoff")));
		}
		XmlElement callLog = config.getChild("server-call-log");
		if (callLog != null) {
			backend.calls.syncCalls(stream, number(callLog.attributes.get("cutoff")));
		} else {
			// a client that keeps its own cutoff (SIP logins) is told there is a log to fetch, even
			// an empty one: its answer gives a new account its cutoff before its first call
			stream.push(Xml.el("call-log-notification"));
		}
		if (Xml.isTrue(Xml.childText(config, "vm-notifications"))) {
			backend.calls.pushUnreadVoicemails(account);
		}
	}

	/**
	 * The account of a Facebook sign-in: accepted only for the Facebook user the run names, as the
	 * Facebook stand-in hands it out: the config must carry facebook.user.token when the run sets
	 * it, else facebook.user.id (in fbid, fb-token or username).
	 */
	private Store.Account facebookAccount(String fbId, String token, String username) {
		String expectedId = System.getProperty("facebook.user.id");
		String expectedToken = System.getProperty("facebook.user.token");
		List<String> carried = Arrays.asList(fbId, token, username);
		if (expectedId == null || !carried.contains(expectedToken != null ? expectedToken : expectedId)) {
			return null;
		}
		fbId = expectedId;
		Store.Account account = store.byFacebook(fbId);
		if (account == null && username != null) {
			// an account of the service the Facebook user links
			account = store.byEmail(username);
		}
		String email = System.getProperty("facebook.user.email");
		if (account == null && email != null) {
			account = store.byEmail(email);
		}
		if (account == null) {
			account = store.newAccount();
			account.email = email;
			account.password = UUID.randomUUID().toString();
			account.firstName = System.getProperty("facebook.user.first_name");
			account.lastName = System.getProperty("facebook.user.last_name");
			account.gender = System.getProperty("facebook.user.gender");
			account.emailValidated = email != null;
		}
		account.fbId = fbId;
		account.fbValidated = true;
		return account;
	}

	/** A state update: the connection's accounts are active, limited or in the background. */
	void update(Framed.Client client, XmlElement update) {
		synchronized (store) {
			for (Framed.Stream stream : client.streams()) {
				if (stream.account != null) {
					stream.account.state = update.attributes.get("state");
					stream.account.keepAlive = update.attributes.get("keep-alive");
				}
			}
		}
	}

	/** An account's stream closed: its contacts see it go. */
	void offline(Framed.Stream stream) {
		broadcastPresence(stream, "unavailable");
		backend.calls.onStreamClosed(stream);
	}

	// ---- dispatch ------------------------------------------------------------------------------

	void handle(Framed.Client client, int slot, XmlElement stanza) {
		Framed.Stream from = client.stream(slot);
		if (from == null) {
			// an elemental stream acts for the connection's signed-in account
			from = backend.framed.new Stream(client, slot, null);
			from.account = client.account();
		}
		if (from.account == null && slot >= 0) {
			Backend.LOG.info("Dropping {} on slot {} without an account", stanza.name, slot);
			return;
		}
		String name = stanza.name;
		if (name.equals("iq")) {
			iq(from, stanza);
		} else if (name.equals("presence")) {
			presence(from, stanza);
		} else if (name.equals("message")) {
			backend.messaging.chat(from, stanza);
		} else if (name.equals("update-vcard")) {
			from.push(vCard(from.account));
		} else if (name.startsWith("sms-") || name.equals("send-message") || name.equals("mark-sms-read")) {
			backend.messaging.handle(from, stanza);
		} else if (name.startsWith("call") || name.equals("mark-calls-read") || name.startsWith("vm-")) {
			backend.calls.handle(from, stanza);
		} else if (name.equals("ab-batch") || name.equals("ab-last-update")) {
			addressBook(from, stanza);
		} else if (name.equals("ad") || name.equals("loc")) {
			synchronized (store) {
				store.adReports.add(stanza.toString());
			}
			if ("request".equals(stanza.attributes.get("type"))) {
				from.push(backend.web.adResult(stanza));
			}
		} else if (name.equals("tag-result")) {
			synchronized (tagResults) {
				tagResults.put(stanza.attributes.get("rqid"), stanza);
				tagResults.notifyAll();
			}
		} else {
			Backend.LOG.info("No handler for {}", stanza);
		}
	}

	/** The account whose profile the request being answered changed: its vCard goes out after the answer, which the app awaits first. */
	private final ThreadLocal<Store.Account> changedProfile = new ThreadLocal<Store.Account>();

	private void iq(Framed.Stream from, XmlElement iq) {
		String type = iq.attributes.get("type");
		XmlElement query = iq.getFirstChild();
		if (!"get".equals(type) && !"set".equals(type) || query == null) {
			return;
		}
		String ns = query.getNamespace();
		if (SESSION.equals(ns) || JINGLE.equals(ns)) {
			backend.calls.session(from, iq, query);
			return;
		}
		XmlElement answer;
		try {
			answer = answer(from, iq, query, ns == null ? "" : ns);
		} catch (RuntimeException e) {
			Backend.LOG.warn("Cannot answer {}", iq, e);
			answer = null;
		}
		if (answer == null) {
			error(from, iq, "feature-not-implemented", null);
		} else if (answer.name.equals("iq")) {
			from.push(answer);
		} else {
			result(from, iq, answer);
		}
		Store.Account changed = changedProfile.get();
		if (changed != null) {
			changedProfile.remove();
			pushVCard(changed);
		}
	}

	/** The child of the result, an error iq, or null for an unknown request. */
	private XmlElement answer(Framed.Stream from, XmlElement iq, XmlElement q, String ns) {
		Store.Account account = from.account;
		String name = q.name;
		if (ns.equals(ROSTER)) {
			return roster(from, q);
		}
		if (ns.equals(DIDS) && name.equals("did-check")) {
			return didCheck(from, q);
		}
		if (ns.equals(MEDIA)) {
			return media(from, iq, q);
		}
		if (ns.equals(JINGLEINFO)) {
			return backend.calls.jingleInfo();
		}
		if (ns.equals(RINGLET)) {
			return backend.calls.ringletRelay(q.text == null ? "" : q.text.trim());
		}
		if (account == null) {
			return null;
		}
		if (ns.equals(RVS)) {
			return registration(from, iq, q);
		}
		if (ns.equals(CREDITS)) {
			return credits(from, iq, q);
		}
		if (ns.equals(Premium.NS)) {
			return backend.premium.answer(from, iq, q);
		}
		if (ns.equals(GROUPS)) {
			return backend.messaging.group(from, iq, q);
		}
		return null;
	}

	void result(Framed.Stream to, XmlElement iq, XmlElement child) {
		XmlElement reply = Xml.el("iq", "type", "result", "id", iq.attributes.get("id"), "to", to.jid, "from",
				iq.attributes.get("to") != null ? iq.attributes.get("to") : Store.DOMAIN);
		if (child != null) {
			reply.addChild(child);
		}
		to.push(reply);
	}

	/**
	 * An error iq for the request; its error element holds the text (PhoneNumberBlock shows it) and
	 * the condition.
	 */
	XmlElement errorIq(Framed.Stream to, XmlElement iq, String condition, String text) {
		XmlElement reply = Xml.el("iq", "type", "error", "id", iq.attributes.get("id"), "to", to.jid, "from",
				iq.attributes.get("to") != null ? iq.attributes.get("to") : Store.DOMAIN);
		XmlElement error = Xml.add(reply, Xml.el("error", "type", "cancel"));
		error.text = text;
		Xml.add(error, Xml.el(condition, "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas"));
		if (text != null) {
			Xml.add(error, Xml.text("text", text, "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas"));
		}
		return reply;
	}

	void error(Framed.Stream to, XmlElement iq, String condition, String text) {
		to.push(errorIq(to, iq, condition, text));
	}

	/** A server push of an iq set to every stream of the account. */
	void pushSet(Store.Account account, XmlElement child) {
		for (Framed.Stream stream : backend.framed.streamsOf(account)) {
			XmlElement iq = Xml.el("iq", "type", "set", "id", pushId(), "to", stream.jid, "from", Store.DOMAIN);
			iq.addChild(child);
			stream.push(iq);
		}
	}

	void pushAll(Store.Account account, XmlElement stanza) {
		for (Framed.Stream stream : backend.framed.streamsOf(account)) {
			stream.push(stanza);
		}
	}

	// ---- profile and credits -------------------------------------------------------------------

	/** The account's profile as UserSettings reads it. */
	XmlElement vCard(Store.Account a) {
		synchronized (store) {
			String age = null;
			if (a.birthYear != null && a.birthYear.matches("\\d{4}")) {
				age = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(a.birthYear));
			}
			return Xml.el("sip-vCard", "age", age, "g", a.gender, "fn", a.firstName, "ln", a.lastName, "did", a.number,
					"cdid", a.verifiedPhone, "tktnid", a.id, "tktnguid", a.guid, "main-validated", a.mainValidated,
					"fb-validated", String.valueOf(a.fbValidated), "email-validated", String.valueOf(a.emailValidated),
					"sms-validated", String.valueOf(a.smsValidated), "hn", String.valueOf(a.number != null), "hr",
					String.valueOf(a.hostedRoute), "inb_selected", String.valueOf(a.inboundSelected), "otb_selected",
					String.valueOf(a.outboundSelected), "buy-phone", String.valueOf(a.buyPhone), "must-confirm",
					String.valueOf(a.mustConfirm), "country-code", a.countryCode, "sms-enabled", "true", "extra-services",
					plansOffered() ? "call-subs" : null, "frw-tml", backend.offerWall);
		}
	}

	void pushVCard(Store.Account account) {
		pushAll(account, vCard(account));
	}

	XmlElement creditsBalance(Store.Account a) {
		synchronized (store) {
			XmlElement balance = Xml.el("creditsbal");
			Xml.add(balance, Xml.text("cb", money(a.credits())));
			Xml.add(balance, Xml.text("cbp", money(a.paidCredits)));
			Xml.add(balance, Xml.text("cbf", money(a.freeCredits)));
			return balance;
		}
	}

	/** Whether the catalogue sells calling plans (the account then has extra services). */
	private boolean plansOffered() {
		for (Store.Product p : store.catalogue) {
			if (p.group.startsWith("call-subs")) {
				return true;
			}
		}
		return false;
	}

	/** A plan's card: heading, name, terms; while it runs, its end, and it is not for sale again. */
	private static void plan(XmlElement g, Store.Product p, Long endsAt) {
		boolean running = endsAt != null && endsAt > System.currentTimeMillis();
		Xml.add(g, Xml.text("s", "true"));
		Xml.add(g, Xml.text("gn", "Calling plans"));
		Xml.add(g, Xml.text("dt", "<b>" + p.name + "</b>"));
		Xml.add(g, Xml.text("ds", p.price + " for " + Billing.PLAN_DAYS + " days"));
		if (running) {
			Xml.add(g, Xml.text("ex", String.valueOf(endsAt)));
			Xml.add(g, Xml.text("exs", "Active until " + new SimpleDateFormat("MMM d, yyyy", Locale.US).format(endsAt)));
		}
		Xml.add(g, Xml.text("sp", String.valueOf(!running)));
	}

	static String money(double amount) {
		return String.format(Locale.US, "%.2f", amount);
	}

	private XmlElement credits(Framed.Stream from, XmlElement iq, XmlElement q) {
		Store.Account a = from.account;
		String name = q.name;
		if (name.equals("k")) {
			from.push(creditsBalance(a));
			return Xml.el("k", "xmlns", CREDITS);
		}
		if (name.equals("i")) {
			XmlElement info = Xml.el("i", "xmlns", CREDITS);
			synchronized (store) {
				for (Store.Product p : store.catalogue) {
					XmlElement g = Xml.add(info, Xml.el("g"));
					Xml.add(g, Xml.text("dn", p.name));
					Xml.add(g, Xml.text("id", p.sku));
					Xml.add(g, Xml.text("p", p.price));
					Xml.add(g, Xml.text("m", "false"));
					Xml.add(g, Xml.text("g", p.group));
					if (p.group.startsWith("call-subs")) {
						plan(g, p, a.plans.get(p.sku));
					} else if (p.givenName != null) {
						Xml.add(g, Xml.text("s", "false"));
						Xml.add(g, Xml.text("gn", p.givenName));
					}
				}
			}
			Xml.add(info, Xml.text("ih", "Your balance buys calls to any phone. <a href=\"tkts://credits\">Credits</a> - "
					+ "<a href=\"tkti://entitlements\">Your plans</a>"));
			Xml.add(info, Xml.text("if", "Purchases are credited once the store confirms them."));
			return info;
		}
		if (name.equals("m")) {
			// a purchase is about to start: hand out the payload the store is to carry
			String sku = Xml.childText(q, "p");
			synchronized (store) {
				if (store.product(sku) == null) {
					return errorIq(from, iq, "item-not-found", "Unknown product " + sku);
				}
				String token = Long.toString(Math.abs(random.nextLong()), 36);
				a.payloads.put(token + "@" + a.id, sku);
				XmlElement m = Xml.el("m", "xmlns", CREDITS);
				Xml.add(m, Xml.text("i", sku));
				Xml.add(m, Xml.text("s", a.id));
				Xml.add(m, Xml.text("n", token));
				return m;
			}
		}
		if (name.equals("j")) {
			String refused = backend.billing.purchase(a, q);
			if (refused != null) {
				Backend.LOG.info("Purchase of {} refused: {}", Xml.childText(q, "i"), refused);
				return errorIq(from, iq, "not-acceptable", refused);
			}
			pushAll(a, creditsBalance(a));
			changedProfile.set(a);
			return Xml.el("j", "xmlns", CREDITS, "status", "ok");
		}
		return null;
	}

	// ---- registration (rvs-p) ------------------------------------------------------------------

	private XmlElement registration(Framed.Stream from, XmlElement iq, XmlElement q) {
		Store.Account a = from.account;
		String name = q.name;
		if (name.equals("get-numbers")) {
			return numbers(q.attributes.get("area-code"), null);
		}
		if (name.equals("gimme")) {
			String phone = q.attributes.get("phone");
			String refused;
			synchronized (store) {
				a.inboundSelected = Xml.isTrue(q.attributes.get("inb-selected"));
				refused = grab(a, phone);
			}
			if (refused != null) {
				// the answer offers other numbers of the same area code
				return numbers(Numbers.isPhone(phone) ? Numbers.digits(Numbers.e164(phone)).substring(1, 4) : null, refused);
			}
			changedProfile.set(a);
			return Xml.el("gimme", "xmlns", RVS, "status", "ok");
		}
		if (name.equals("resend-email")) {
			synchronized (store) {
				sendConfirmation(a);
			}
			return Xml.el("resend-email", "xmlns", RVS, "status", "ok");
		}
		if (name.equals("new-email-start")) {
			String email = Xml.childText(q, "email");
			synchronized (store) {
				Store.Account other = store.byEmail(email);
				if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return errorIq(from, iq, "not-acceptable", "Please enter a valid e-mail address.");
				}
				if (other != null && other != a) {
					return errorIq(from, iq, "not-acceptable", "That e-mail address is already in use.");
				}
				a.email = email;
				a.emailValidated = false;
				sendConfirmation(a);
			}
			changedProfile.set(a);
			return Xml.el("new-email-start", "xmlns", RVS, "status", "ok");
		}
		if (name.equals("verify-client-phone")) {
			String phone = q.attributes.get("phone");
			if (!Numbers.isPhone(phone)) {
				return Xml.el("verify-client-phone", "xmlns", RVS, "status", "bad-phone", "reason", "Please enter a valid phone number.");
			}
			synchronized (store) {
				a.pendingPhone = Numbers.e164(phone);
				a.pendingCode = String.format("%06d", random.nextInt(1000000));
				store.outbox.add(new Store.Outgoing("sms", a.pendingPhone, "service", "Your verification code is " + a.pendingCode));
			}
			return Xml.el("verify-client-phone", "xmlns", RVS, "status", "ok", "length", "6");
		}
		if (name.equals("verify-client-code")) {
			synchronized (store) {
				if (a.pendingCode == null || !a.pendingCode.equals(q.attributes.get("code"))) {
					return Xml.el("verify-client-code", "xmlns", RVS, "status", "wrong-code", "reason", "Wrong verification code. Please try again.");
				}
				a.verifiedPhone = a.pendingPhone;
				a.smsValidated = true;
				a.pendingCode = null;
			}
			changedProfile.set(a);
			return Xml.el("verify-client-code", "xmlns", RVS, "status", "ok");
		}
		return null;
	}

	/**
	 * Free numbers of an area code (the server's default without one, the first then suggested);
	 * refused gives that status.
	 */
	XmlElement numbers(String areaCode, String refused) {
		String code = areaCode == null || areaCode.isEmpty() ? backend.defaultAreaCode : areaCode;
		String tag = refused == null ? "get-numbers" : "gimme";
		List<String> free;
		String location;
		synchronized (store) {
			boolean known = store.areaCodes.isEmpty() || store.areaCodes.containsKey(code);
			free = known && code.matches("\\d{3}") ? store.freeNumbers(code, 6) : new ArrayList<String>();
			location = store.areaCodes.get(code);
		}
		if (free.isEmpty()) {
			return Xml.el(tag, "xmlns", RVS, "status", "no-numbers", "reason", "No numbers are available in area code " + code + ".");
		}
		XmlElement answer = Xml.el(tag, "xmlns", RVS, "status", refused == null ? "ok" : refused);
		if (refused != null) {
			answer.attributes.put("reason", "The requested number is not available.");
		}
		XmlElement phones = Xml.add(answer, Xml.el("phones"));
		for (int i = 0; i < free.size(); i++) {
			Xml.add(phones, Xml.text("phone", free.get(i), "location", location, "suggested", i == 0 && (areaCode == null || areaCode.isEmpty()) ? "true" : null));
		}
		return answer;
	}

	/** Gives the number to the account; the refusal's status when it cannot have it. */
	String grab(Store.Account a, String phone) {
		if (a.buyPhone && a.number == null && a.paidCredits <= 0) {
			return "no-credits";
		}
		if (!Numbers.isPhone(phone)) {
			return "no-numbers";
		}
		Store.Account holder = store.byAddress(phone);
		if (holder != null && holder != a) {
			return "no-numbers";
		}
		a.number = Numbers.e164(phone);
		a.mainValidated = "true";
		return null;
	}

	/** Mails the account a link that confirms its address (the link is on sr.dpnet.example). */
	void sendConfirmation(Store.Account a) {
		String token = UUID.randomUUID().toString();
		store.confirmations.put(token, a);
		store.outbox.add(new Store.Outgoing("email", a.email, "service",
				"Confirm your e-mail address: https://sr.dpnet.example/confirm?token=" + token));
	}

	// ---- contacts ------------------------------------------------------------------------------

	private XmlElement didCheck(Framed.Stream from, XmlElement q) {
		XmlElement answer = Xml.el("did-check", "xmlns", DIDS);
		synchronized (store) {
			for (XmlElement did : q.getChildren("did")) {
				String number = did.text == null ? "" : did.text.trim();
				Store.Account holder = Numbers.isPhone(number) ? store.byAddress(number) : null;
				Xml.add(answer, Xml.el("did", "n", number, "type", holder == null ? "none" : "app", "g", holder == null ? null : holder.guid));
			}
		}
		if (Xml.isTrue(q.attributes.get("inline-result"))) {
			return answer;
		}
		// without inline-result the report comes as a push
		if (from.account != null) {
			pushSet(from.account, answer);
		}
		return Xml.el("did-check", "xmlns", DIDS);
	}

	private XmlElement roster(Framed.Stream from, XmlElement q) {
		Store.Account a = from.account;
		if (a == null) {
			return null;
		}
		for (XmlElement item : q.getChildren("item")) {
			String jid = item.attributes.get("jid");
			if (jid == null) {
				continue;
			}
			jid = jid.toLowerCase(Locale.US);
			Map<String, String> stored;
			synchronized (store) {
				if ("remove".equals(item.attributes.get("subscription"))) {
					a.roster.remove(jid);
					stored = new HashMap<String, String>();
					stored.put("jid", jid);
					stored.put("subscription", "remove");
				} else {
					stored = a.roster.get(jid);
					if (stored == null) {
						stored = new HashMap<String, String>();
						stored.put("subscription", "none");
						a.roster.put(jid, stored);
					}
					stored.put("jid", jid);
					stored.put("name", item.attributes.get("name"));
					stored.put("group", Xml.childText(item, "group"));
				}
			}
			pushRoster(null, a, stored);
		}
		return Xml.el("query", "xmlns", ROSTER);
	}

	/** The whole roster to one stream, or one item to all of the account's streams. */
	void pushRoster(Framed.Stream to, Store.Account a, Map<String, String> only) {
		XmlElement query = Xml.el("query", "xmlns", ROSTER);
		synchronized (store) {
			for (Map<String, String> item : only != null ? Collections.singletonList(only) : a.roster.values()) {
				XmlElement x = Xml.add(query, Xml.el("item", "jid", item.get("jid"), "name", item.get("name"), "subscription",
						item.get("subscription")));
				if (item.get("group") != null && !item.get("group").isEmpty()) {
					Xml.add(x, Xml.text("group", item.get("group")));
				}
			}
		}
		if (to == null) {
			pushSet(a, query);
		} else {
			XmlElement iq = Xml.el("iq", "type", "set", "id", pushId(), "to", to.jid, "from", Store.DOMAIN);
			iq.addChild(query);
			to.push(iq);
		}
	}

	private void presence(Framed.Stream from, XmlElement presence) {
		Store.Account a = from.account;
		String type = presence.attributes.get("type");
		String to = presence.attributes.get("to");
		if (a == null) {
			return;
		}
		if ("subscribe".equals(type) && to != null) {
			// accounts of the service accept each other at once; others stay asked
			Store.Account b;
			synchronized (store) {
				b = store.byAddress(to);
				Map<String, String> item = a.roster.get(to.toLowerCase(Locale.US));
				if (item == null) {
					item = new HashMap<String, String>();
					item.put("jid", to.toLowerCase(Locale.US));
					a.roster.put(to.toLowerCase(Locale.US), item);
				}
				item.put("subscription", b != null ? "both" : "none");
				if (b != null) {
					String back = a.number != null ? Numbers.address(a.number) : a.jid();
					Map<String, String> reverse = b.roster.get(back);
					if (reverse == null) {
						reverse = new HashMap<String, String>();
						reverse.put("jid", back);
						reverse.put("name", a.name());
						b.roster.put(back, reverse);
					}
					reverse.put("subscription", "both");
					pushRoster(null, b, reverse);
				}
				pushRoster(null, a, item);
			}
			if (b != null) {
				for (Framed.Stream stream : backend.framed.streamsOf(b)) {
					from.push(Xml.el("presence", "from", stream.jid, "to", from.jid));
					stream.push(Xml.el("presence", "from", from.jid, "to", stream.jid));
				}
			}
			return;
		}
		if (to == null && (type == null || "unavailable".equals(type))) {
			broadcastPresence(from, type, presence);
		}
	}

	private void broadcastPresence(Framed.Stream from, String type) {
		broadcastPresence(from, type, null);
	}

	/** The account's presence to the online accounts that have it in their roster. */
	private void broadcastPresence(Framed.Stream from, String type, XmlElement original) {
		if (from.account == null) {
			return;
		}
		List<Store.Account> watchers = new ArrayList<Store.Account>();
		synchronized (store) {
			for (Store.Account other : store.accounts.values()) {
				for (String jid : other.roster.keySet()) {
					if (store.byAddress(jid) == from.account) {
						watchers.add(other);
						break;
					}
				}
			}
		}
		for (Store.Account watcher : watchers) {
			for (Framed.Stream stream : backend.framed.streamsOf(watcher)) {
				XmlElement p = Xml.el("presence", "from", from.jid, "to", stream.jid, "type", type);
				if (original != null) {
					for (XmlElement child : original.children) {
						p.children.add(child);
					}
				}
				stream.push(p);
			}
		}
	}

	private void presenceOfContacts(Framed.Stream to) {
		List<Store.Account> contacts = new ArrayList<Store.Account>();
		synchronized (store) {
			for (String jid : to.account.roster.keySet()) {
				Store.Account contact = store.byAddress(jid);
				if (contact != null) {
					contacts.add(contact);
				}
			}
		}
		for (Store.Account contact : contacts) {
			for (Framed.Stream stream : backend.framed.streamsOf(contact)) {
				to.push(Xml.el("presence", "from", stream.jid, "to", to.jid));
			}
		}
	}

	private void addressBook(Framed.Stream from, XmlElement stanza) {
		if (from.account == null) {
			return;
		}
		synchronized (store) {
			if (stanza.name.equals("ab-batch") && "0".equals(stanza.attributes.get("n"))) {
				from.account.addressBook.clear();
			}
			from.account.addressBook.add(stanza.toString());
		}
	}

	// ---- media (elemental -6) ------------------------------------------------------------------

	private XmlElement media(Framed.Stream from, XmlElement iq, XmlElement q) {
		if (q.name.equals("name-lookup")) {
			Store.Account holder;
			synchronized (store) {
				holder = store.byAddress(q.attributes.get("number"));
			}
			return Xml.el("name-lookup", "xmlns", MEDIA, "number", q.attributes.get("number"), "name",
					holder == null ? null : holder.name());
		}
		if (q.name.equals("upload-ticket")) {
			String mime = q.attributes.get("mime") == null ? "application/octet-stream" : q.attributes.get("mime");
			String user = from.account != null ? from.account.guid : Numbers.digits(q.attributes.get("user"));
			String id = user + "/" + UUID.randomUUID() + Web.extension(mime);
			String date = Web.httpDate(System.currentTimeMillis());
			String md5 = q.attributes.get("md5");
			String signature = backend.web.sign("PUT\n" + md5 + "\n" + mime + "\n" + date + "\n/" + id);
			synchronized (store) {
				store.tickets.put(id, new String[] {signature, md5, mime});
			}
			XmlElement ticket = Xml.el("upload-ticket", "xmlns", MEDIA, "id", id, "url", "http://media-store.example/" + id,
					"signature", signature, "date", date);
			Xml.add(ticket, Xml.text("header", "public-read", "name", "x-amz-acl"));
			return ticket;
		}
		return null;
	}

	// ---- server commands of its own ------------------------------------------------------------

	void statusText(Store.Account account, String text) {
		for (Framed.Stream stream : backend.framed.streamsOf(account)) {
			stream.client.command(Framed.STATUS_TEXT, text.getBytes(Framed.UTF8));
		}
	}

	/** Pushes a config module (k=v lines) to the account's connections, as command -110 does. */
	void pushConfig(Store.Account account, String module, String eTag, Map<String, String> values) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(module);
			out.writeUTF(eTag);
			out.write(Web.gzip(text.toString().getBytes(Framed.UTF8)));
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (Framed.Stream stream : backend.framed.streamsOf(account)) {
			stream.client.command(Framed.CONFIG_PUSH, bytes.toByteArray());
		}
	}

	/** Sends a tag command on the elemental stream -4 of the account's connections. */
	void tag(Store.Account account, XmlElement command) {
		for (Framed.Stream stream : backend.framed.streamsOf(account)) {
			synchronized (stream.client) {
				if (!stream.client.elementals.contains(-4)) {
					continue;
				}
			}
			stream.client.push(-4, command.toString());
		}
	}

	static long number(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
