// Stand-in for the app's own backend (the maker's servers, which can't be had): one small server
// on loopback with the framed TLS connection (127.0.0.1:5222) and the HTTP(S) endpoints
// (127.0.0.1:80 and :443). It answers what the app sends from what clients and tests gave it, kept
// in memory. Started by README's command (main) or in-process by a test (start/stop and the
// server commands of its own below).
//
// Settings (system properties): stub.accounts=email:password[:number],... (also --account
// email:password[:number] and the STUB_ACCOUNTS environment variable), stub.tls.dir (target/stub-tls),
// stub.host (the loopback address it listens on, 127.0.0.1), stub.port.framed/http/https (5222/80/443), stub.area.code (default area code, 212),
// stub.area.codes (the app's area_codes.csv), stub.catalogue (sku|group|name|price|credits[|given
// name];...; groups credits, offer (under its given name; sku ern.crds opens the offer wall), pdid,
// ads, call-subs (calling plans), and premium, noads, support for Google accounts), stub.offer-wall
// (the offer wall's address, {DEVICE_PARAMS} filled in by the app; a help page of Web's),
// stub.must-confirm, stub.buy-phone, stub.free-credits (for new accounts), stub.outside.phones,
// stub.country (US), stub.country.phone (1), stub.location (geo "loc"), stub.config (a k=v file
// added to the served config), stub.call.answer.ms, stub.call.ring.ms, stub.call.rates (country
// code=rate;..., the rate quoted to a call by the longest code its number starts with; read at
// each call, as the two before), stub.ad.vendor; and the run's own request.signing.key and
// facebook.user.*.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.XmlElement;

/** The stand-in backend: start, stop, and what tests may do and see. */
public final class Backend {
	static final Logger LOG = LoggerFactory.getLogger(Backend.class);
	static final String DEFAULT_CATALOGUE = "credits.100|credits|100 credits|$0.99|1.00;"
			+ "credits.500|credits|500 credits|$4.99|5.00;us.number|pdid|US phone number|$1.99|0;"
			+ "no.ads|ads|Remove ads|$2.99|0";
	static final String DEFAULT_RATES = "1=0.02;44=0.03;33=0.04;49=0.04;52=0.05;86=0.05;91=0.06";

	private static Backend running;
	static final String HOST = System.getProperty("stub.host", "127.0.0.1");

	final Store store = new Store();
	final Keys keys;
	final int framedPort = Integer.getInteger("stub.port.framed", 5222);
	final int httpPort = Integer.getInteger("stub.port.http", 80);
	final int httpsPort = Integer.getInteger("stub.port.https", 443);
	final String defaultAreaCode = System.getProperty("stub.area.code", "212");
	final String country = System.getProperty("stub.country", "US");
	final String countryPhone = System.getProperty("stub.country.phone", "1");
	final String location = System.getProperty("stub.location", "40.7128,-74.0060");
	final boolean mustConfirm = Boolean.getBoolean("stub.must-confirm");
	final boolean buyPhone = Boolean.getBoolean("stub.buy-phone");
	final double freeCredits = Double.parseDouble(System.getProperty("stub.free-credits", "0"));
	final String offerWall = System.getProperty("stub.offer-wall", "http://www.dialpoint.example/offers.html?{DEVICE_PARAMS}");
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	final Stanzas stanzas;
	final Messaging messaging;
	final Calls calls;
	final Billing billing;
	final Premium premium;
	Framed framed;
	Web web;

	private Backend() throws IOException {
		keys = new Keys(new File(System.getProperty("stub.tls.dir", "target/stub-tls")));
		stanzas = new Stanzas(this);
		messaging = new Messaging(this);
		calls = new Calls(this);
		billing = new Billing(this);
		premium = new Premium(this);
		store.loadAreaCodes(new File(System.getProperty("stub.area.codes", "src/main/assets/area_codes.csv")));
		store.loadCatalogue(System.getProperty("stub.catalogue", DEFAULT_CATALOGUE));
		for (String phone : System.getProperty("stub.outside.phones", "").split(",")) {
			if (Numbers.isPhone(phone)) {
				store.outsidePhones.add(Numbers.e164(phone));
			}
		}
	}

	/**
	 * Starts the backend unless it runs already: makes the TLS stores if missing, then listens.
	 * Accounts of stub.accounts and STUB_ACCOUNTS are added.
	 */
	public static synchronized Backend start() throws Exception {
		if (running != null) {
			return running;
		}
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		Backend backend = new Backend();
		backend.keys.ensure();
		SSLContext tls = backend.keys.serverContext();
		try {
			backend.framed = new Framed(backend, tls, backend.framedPort);
			backend.web = new Web(backend, tls, backend.httpPort, backend.httpsPort);
		} catch (IOException e) {
			backend.close();
			throw e;
		}
		seed(backend, System.getProperty("stub.accounts"));
		seed(backend, System.getenv("STUB_ACCOUNTS"));
		running = backend;
		LOG.info("Stand-in backend on " + HOST + ": framed TLS {}, HTTP {}, HTTPS {}; trust store {}", backend.framedPort,
				backend.httpPort, backend.httpsPort, backend.keys.trustStore.getAbsolutePath());
		return backend;
	}

	/** Stops listening, closes every connection and forgets everything kept. */
	public static synchronized void stop() {
		if (running != null) {
			running.close();
			running = null;
		}
	}

	private void close() {
		if (framed != null) {
			framed.close();
		}
		if (web != null) {
			web.close();
		}
		calls.close();
		timer.shutdownNow();
	}

	/** The running backend; it must have been started. */
	static synchronized Backend get() {
		if (running == null) {
			throw new IllegalStateException("The stand-in backend is not running");
		}
		return running;
	}

	/** The trust store a run points javax.net.ssl.trustStore at (password Keys.PASSWORD). */
	public static File trustStore() {
		return new File(new File(System.getProperty("stub.tls.dir", "target/stub-tls")), "truststore.p12");
	}

	public static String trustStorePassword() {
		return Keys.PASSWORD;
	}

	private static void seed(Backend backend, String accounts) {
		if (accounts == null) {
			return;
		}
		for (String entry : accounts.split(",")) {
			String[] f = entry.trim().split(":");
			if (f.length >= 2) {
				backend.addAccount(f[0], f[1], f.length > 2 ? f[2] : null);
			}
		}
	}

	/**
	 * README's command: starts, then runs until the process is ended. With --keys-only it only
	 * makes the TLS stores (the build does, so that test runs find the trust store).
	 */
	public static void main(String[] args) throws Exception {
		List<String> accounts = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--account") && i + 1 < args.length) {
				accounts.add(args[++i]);
			} else if (args[i].equals("--keys-only")) {
				new Keys(trustStore().getParentFile()).ensure();
				return;
			} else {
				System.err.println("usage: Backend [--keys-only] [--account email:password[:number]]...");
				System.exit(2);
			}
		}
		Backend backend = start();
		seed(backend, accounts.isEmpty() ? null : join(accounts));
		System.out.println("Stand-in backend ready; trust store " + backend.keys.trustStore.getAbsolutePath() + " (password "
				+ Keys.PASSWORD + ")");
		Thread.currentThread().join();
	}

	private static String join(List<String> parts) {
		StringBuilder joined = new StringBuilder();
		for (String part : parts) {
			joined.append(joined.length() == 0 ? "" : ",").append(part);
		}
		return joined.toString();
	}

	/** The geo string of command -101: "country|region". */
	String geo() {
		return country + "|" + defaultAreaCode;
	}

	/** Lines of the file stub.config names, added to the served config. */
	Map<String, String> extraConfig() {
		Map<String, String> values = new LinkedHashMap<String, String>();
		String path = System.getProperty("stub.config");
		if (path == null) {
			return values;
		}
		Properties properties = new Properties();
		try {
			InputStream in = new FileInputStream(path);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LOG.warn("Cannot read {}", path, e);
		}
		for (String key : properties.stringPropertyNames()) {
			values.put(key, properties.getProperty(key));
		}
		return values;
	}

	Store.Account addAccount(String email, String password, String number) {
		synchronized (store) {
			Store.Account account = store.byEmail(email);
			if (account == null) {
				account = store.newAccount();
				account.email = email;
				account.emailValidated = true;
			}
			account.password = password;
			if (number != null && Numbers.isPhone(number)) {
				account.number = Numbers.e164(number);
			}
			return account;
		}
	}

	/** The account with this e-mail address, number or guid. */
	private Store.Account find(String who) {
		synchronized (store) {
			Store.Account account = store.byEmail(who);
			if (account == null) {
				account = store.byAddress(who);
			}
			if (account == null) {
				throw new IllegalArgumentException("No account " + who);
			}
			return account;
		}
	}

	// ---- what tests may do ---------------------------------------------------------------------

	/** Adds (or sets the password of) an account, with its number when given; its e-mail counts as confirmed. */
	public static Store.Account account(String email, String password, String number) {
		return get().addAccount(email, password, number);
	}

	/** The account with this e-mail address, number or guid. Change its fields under lock(), then pushProfile. */
	public static Store.Account account(String who) {
		return get().find(who);
	}

	/** The lock every change of kept state holds. */
	public static Object lock() {
		return get().store;
	}

	/** Sends the account's profile (vCard) and balance again, after a test changed them. */
	public static void pushProfile(String who) {
		Backend b = get();
		Store.Account account = b.find(who);
		b.stanzas.pushVCard(account);
		b.stanzas.pushAll(account, b.stanzas.creditsBalance(account));
	}

	/** Confirms the account's e-mail address, as its link does. */
	public static void confirmEmail(String who) {
		Backend b = get();
		Store.Account account = b.find(who);
		synchronized (b.store) {
			account.emailValidated = true;
		}
		b.stanzas.pushVCard(account);
	}

	/** Whether the account has a signed-in stream now. */
	public static boolean isOnline(String who) {
		Backend b = get();
		return !b.framed.streamsOf(b.find(who)).isEmpty();
	}

	/** Closes every open connection, as a dropped network does; what is kept stays. */
	public static void dropConnections() {
		Backend b = get();
		for (Framed.Client client : b.framed.clients) {
			client.connection.close();
			client.onConnectionError(client.connection);
		}
	}

	/** What went out of the service: e-mails (confirmation links), SMS (codes, texts to outside phones), invites. */
	public static List<Store.Outgoing> outbox() {
		Backend b = get();
		synchronized (b.store) {
			return new ArrayList<Store.Outgoing>(b.store.outbox);
		}
	}

	/** Lets messages go to an outside phone. */
	public static void addOutsidePhone(String number) {
		Backend b = get();
		synchronized (b.store) {
			b.store.outsidePhones.add(Numbers.e164(number));
		}
	}

	/** A text from an outside number reaches the account. */
	public static void deliverMessage(String who, String fromNumber, String text) {
		Backend b = get();
		b.messaging.deliverFromOutside(b.find(who), fromNumber, text, null);
	}

	/** A member of the service sends a text to its group ("group-" and the group's id), as its app would. */
	public static void sendToGroup(String who, String groupId, String text) {
		Backend b = get();
		XmlElement message = Xml.el("message", "to", "group-" + groupId);
		Xml.add(message, Xml.text("body", text));
		b.messaging.send(null, b.find(who), message);
	}

	/** The account sends a chat to this address, as its app would (a Google account from its e-mail address). */
	public static void chat(String who, String to, String text) {
		Backend b = get();
		XmlElement message = Xml.el("message", "to", to, "type", "chat");
		Xml.add(message, Xml.text("body", text));
		b.messaging.deliverChat(b.find(who).email, b.find(to), message);
	}

	/** Puts another account's address in the account's roster, both subscribed, as an accepted request leaves it. */
	public static void addToRoster(String who, String jid) {
		Backend b = get();
		Map<String, String> item = new LinkedHashMap<String, String>();
		item.put("jid", jid);
		item.put("subscription", "both");
		synchronized (b.store) {
			b.find(who).roster.put(jid, item);
		}
	}

	/** The account's messages as kept (its copies, oldest first). */
	public static List<Store.Copy> messages(String who) {
		Backend b = get();
		Store.Account account = b.find(who);
		synchronized (b.store) {
			return new ArrayList<Store.Copy>(account.messages);
		}
	}

	public static List<Store.Group> groups() {
		Backend b = get();
		synchronized (b.store) {
			return new ArrayList<Store.Group>(b.store.groups.values());
		}
	}

	/** Rings the account from a number; false when it has no stream to ring (the call is logged as missed). */
	public static boolean callUser(String who, String fromNumber, String remoteName) {
		Backend b = get();
		return b.calls.incoming(b.find(who), fromNumber, remoteName) != null;
	}

	/** The other side of the account's current call hangs up. */
	public static void hangUp(String who) {
		Backend b = get();
		Calls.Call call = b.calls.callOf(b.find(who));
		if (call != null) {
			b.calls.hangUp(call);
		}
	}

	/** Whether the peer answers calls to numbers outside the service (true at start). */
	public static void setPeerAnswers(boolean answers) {
		get().calls.peerAnswers = answers;
	}

	/** Whether the account is in a call, and whether it was answered. */
	public static String callState(String who) {
		Backend b = get();
		Calls.Call call = b.calls.callOf(b.find(who));
		return call == null ? "none" : call.answered == 0 ? "ringing" : "connected";
	}

	/** The DTMF digits the peer's media received in the account's current call. */
	public static String dtmf(String who) {
		Backend b = get();
		Calls.Call call = b.calls.callOf(b.find(who));
		return call == null || call.media == null ? "" : call.media.digits();
	}

	public static List<Store.CallEntry> callLog(String who) {
		Backend b = get();
		Store.Account account = b.find(who);
		synchronized (b.store) {
			return new ArrayList<Store.CallEntry>(account.calls);
		}
	}

	/** Stores a file the account uploaded from elsewhere, as its ticket's PUT does; returns its media URL. */
	public static String upload(String who, String mime, byte[] data) {
		Backend b = get();
		String id = b.find(who).guid + "/" + UUID.randomUUID() + Web.extension(mime);
		synchronized (b.store) {
			b.store.media.put(id, data);
		}
		return "http://media.example/" + id;
	}

	/** The uploaded file a media URL names, or null. */
	public static byte[] media(String url) {
		Backend b = get();
		synchronized (b.store) {
			return b.store.media.get(url.substring(url.indexOf(".example/") + ".example/".length()));
		}
	}

	/** Leaves a voicemail of the given length for the account; returns its id. */
	public static String addVoicemail(String who, String fromNumber, int seconds, String remoteName) {
		Backend b = get();
		return b.calls.addVoicemail(b.find(who), fromNumber, seconds, remoteName).id;
	}

	/** Deletes a voicemail of the account, as another of its devices does; the app gets the unread count. */
	public static void deleteVoicemail(String who, String id) {
		Backend b = get();
		Store.Account account = b.find(who);
		synchronized (b.store) {
			for (Iterator<Store.Voicemail> i = account.voicemails.iterator(); i.hasNext(); ) {
				if (i.next().id.equals(id)) {
					i.remove();
				}
			}
		}
		b.calls.pushUnreadVoicemails(account);
	}

	public static List<Store.Voicemail> voicemails(String who) {
		Backend b = get();
		Store.Account account = b.find(who);
		synchronized (b.store) {
			return new ArrayList<Store.Voicemail>(account.voicemails);
		}
	}

	/** Sets the account's balance and pushes it. */
	public static void setCredits(String who, double paid, double free) {
		Backend b = get();
		Store.Account account = b.find(who);
		synchronized (b.store) {
			account.paidCredits = paid;
			account.freeCredits = free;
		}
		b.stanzas.pushAll(account, b.stanzas.creditsBalance(account));
	}

	/** The low-credit push: its text tells the balance; actions are the dialog's buttons. */
	public static void lowCredit(String who, String dest, String... actions) {
		Backend b = get();
		Store.Account account = b.find(who);
		XmlElement push = Xml.el("no-creds", "dest", dest, "purpose", "call", "title", "Low balance", "message",
				"Your balance is " + Stanzas.money(account.credits()) + ".");
		for (String action : actions) {
			Xml.add(push, Xml.text("action", action));
		}
		b.stanzas.pushAll(account, push);
	}

	/** Server command -102: a status text the app shows. */
	public static void statusText(String who, String text) {
		Backend b = get();
		b.stanzas.statusText(b.find(who), text);
	}

	/** Server command -110: a config module of k=v values. */
	public static void pushConfig(String who, String module, String eTag, Map<String, String> values) {
		Backend b = get();
		b.stanzas.pushConfig(b.find(who), module, eTag, values);
	}

	/** Sets a tag in the app's tag store (elemental stream -4). */
	public static void setTag(String who, String name, String value) {
		Backend b = get();
		b.stanzas.tag(b.find(who), Xml.text("tag-set", value, "name", name));
	}

	/** Asks the app for a tag; its tag-result, or null after the timeout. */
	public static XmlElement getTag(String who, String name, long timeoutMillis) throws InterruptedException {
		Backend b = get();
		String rqid = UUID.randomUUID().toString();
		b.stanzas.tag(b.find(who), Xml.el("tag-get", "name", name, "rqid", rqid));
		synchronized (b.stanzas.tagResults) {
			// waits in steps: under Robolectric the clock this code reads stands still
			for (long waited = 0; !b.stanzas.tagResults.containsKey(rqid) && waited < timeoutMillis; waited += 50) {
				b.stanzas.tagResults.wait(50);
			}
			return b.stanzas.tagResults.remove(rqid);
		}
	}

	/** Ad requests and reports, location reports, as the app sent them. */
	public static List<String> adTraffic() {
		Backend b = get();
		synchronized (b.store) {
			return new ArrayList<String>(b.store.adReports);
		}
	}

	/** Tracking events the app sent, over HTTP or its connection. */
	public static List<String> events() {
		Backend b = get();
		synchronized (b.store) {
			return new ArrayList<String>(b.store.events);
		}
	}

	/** The products the backend sells: sku, group, name, price, credits. */
	public static List<Store.Product> catalogue() {
		Backend b = get();
		synchronized (b.store) {
			return new ArrayList<Store.Product>(b.store.catalogue);
		}
	}

	/** Sells these products from now on, in stub.catalogue's form (a run's backend is up before its test). */
	public static void setCatalogue(String spec) {
		Backend b = get();
		synchronized (b.store) {
			b.store.loadCatalogue(spec);
		}
	}

}
