// Part of the stand-in for the app's own backend (see Backend): its HTTP (port 80) and HTTPS (port
// 443) endpoints on loopback, one handler for every host the run maps to 127.0.0.1:
//   http  cfg.dialpoint.example/dialpoint-config_*.bin   signed config (RequestSigner's key)
//   https geo.example/geo                                 country, phone, loc (signed request)
//   https sr.dpnet.example/sipreg                         sign-up (sip-reg-rq), /confirm?token= e-mail link
//   https d.dpnet.example/                                ad request and report
//   http  events.example/app-event-tracker/log/           tracking events
//   http  shortlink.example/shorten, /expand/CODE         short links (signed request)
//   http  media-store.example/ID (PUT with a ticket, GET), media.example/ID (GET)
//   http  media.example/wp/NAME.jpg, content.example/ringtones/NAME, media.example/vm/ID
//   http  127.0.0.1/create_session                        relay session (from jingleinfo)
//   http  www.dialpoint.example/*, support.dialpoint.example/*   help pages (how-to, FAQ, support, about), offer wall
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import unnamed.XmlElement;

/** The HTTP and HTTPS endpoints. */
final class Web implements HttpHandler {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Backend backend;
	private final Store store;
	private final HttpServer http;
	private final HttpsServer https;
	private final ExecutorService workers = Executors.newCachedThreadPool();
	/** The backend's own secret for upload tickets. */
	private final byte[] secret = new byte[32];

	Web(Backend backend, SSLContext tls, int httpPort, int httpsPort) throws IOException {
		this.backend = backend;
		this.store = backend.store;
		new SecureRandom().nextBytes(secret);
		InetAddress loopback = InetAddress.getByName(Backend.HOST);
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
		https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", this);
			server.setExecutor(workers);
			server.start();
		}
	}

	void close() {
		http.stop(0);
		https.stop(0);
		workers.shutdownNow();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			byte[] body = readAll(exchange.getRequestBody());
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
					|| "application/gzip".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
				body = gunzip(body);
			}
			route(exchange, host, path, method, body);
		} catch (RuntimeException e) {
			Backend.LOG.warn("Cannot answer {}", exchange.getRequestURI(), e);
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange x, String host, String path, String method, byte[] body) throws IOException {
		if (path.startsWith("/dialpoint-config_") && path.endsWith(".bin")) {
			send(x, 200, "application/octet-stream", signedConfig());
		} else if (path.equals("/geo")) {
			if (!signed(x, body)) {
				send(x, 403, "text/plain", "bad signature".getBytes(UTF8));
				return;
			}
			send(x, 200, "text/plain", ("country=" + backend.country + "\nphone=" + backend.countryPhone + "\nloc="
					+ backend.location + "\n").getBytes(UTF8));
		} else if (path.equals("/sipreg")) {
			sendXml(x, signUp(Xml.parse(new String(body, UTF8))));
		} else if (path.equals("/confirm")) {
			confirm(x, x.getRequestURI().getQuery());
		} else if (host.equals("d.dpnet.example") && path.equals("/")) {
			XmlElement ad = Xml.parse(new String(body, UTF8));
			synchronized (store) {
				store.adReports.add(ad.toString());
			}
			sendXml(x, "request".equals(ad.attributes.get("type")) ? adResult(ad) : Xml.el("ad", "type", "report-ok", "id",
					ad.attributes.get("id")));
		} else if (path.startsWith("/app-event-tracker/log")) {
			synchronized (store) {
				store.events.add(new String(body, UTF8));
			}
			send(x, 200, "text/plain", new byte[0]);
		} else if (path.equals("/shorten")) {
			shorten(x, body);
		} else if (path.startsWith("/expand/")) {
			String where;
			synchronized (store) {
				where = store.shortLinks.get(path.substring("/expand/".length()));
			}
			send(x, where == null ? 404 : 200, "text/plain", String.valueOf(where).getBytes(UTF8));
		} else if (path.equals("/create_session")) {
			if (x.getRequestHeaders().getFirst("X-Google-Relay-Auth") == null) {
				send(x, 403, "text/plain", new byte[0]);
				return;
			}
			send(x, 200, "text/plain", backend.calls.relaySession().getBytes(UTF8));
		} else if (path.startsWith("/wp/") && path.endsWith(".jpg")) {
			send(x, 200, "image/jpeg", Media.wallpaper(path.substring(4, path.length() - 4)));
		} else if (path.startsWith("/ringtones/") && path.length() > "/ringtones/".length()) {
			send(x, 200, "audio/wav", Media.ringtone(path.substring("/ringtones/".length())));
		} else if (path.startsWith("/vm/")) {
			Store.Voicemail vm = backend.calls.voicemail(path.substring(4));
			if (vm == null) {
				send(x, 404, "text/plain", new byte[0]);
			} else {
				send(x, 200, "audio/wav", vm.audio);
			}
		} else if (host.equals("www.dialpoint.example") || host.equals("support.dialpoint.example")) {
			send(x, 200, "text/html; charset=utf-8", helpPage(host, path));
		} else if (host.equals("media.example") || host.equals("media-store.example") || host.equals("m.media.example")) {
			media(x, path.substring(1), method, body);
		} else {
			send(x, 404, "text/plain", ("nothing at " + host + path).getBytes(UTF8));
		}
	}

	// ---- config, signing -----------------------------------------------------------------------

	/**
	 * The config file: HMAC-SHA256 (request.signing.key, as RequestSigner) of the gzipped k=v text,
	 * then that text. It names the endpoints of this backend and keeps Mixpanel off; lines of the
	 * file stub.config adds come after.
	 */
	private byte[] signedConfig() throws IOException {
		StringBuilder text = new StringBuilder();
		text.append("sip.reg.url=https://sr.dpnet.example/sipreg\n");
		text.append("q15.http=https://d.dpnet.example/\n");
		text.append("event.tracker.url=http://events.example/app-event-tracker/log/\n");
		text.append("event.tracking.enabled=true\n");
		text.append("event.tracking.mp.enabled=false\n");
		text.append("dns.fix=false\n");
		text.append("web.howto=http://www.dialpoint.example/howto.html\n");
		text.append("web.about=http://www.dialpoint.example/about.html\n");
		text.append("web.support=http://support.dialpoint.example/contact.html\n");
		text.append("web.faq=http://support.dialpoint.example/faq.html\n");
		text.append("reg.confirm.more.otbonly=Calls out to any phone, paid from your credits or a calling plan."
				+ "|Calls to your number are not part of your plan.\n");
		text.append("reg.confirm.more.inbonly=Calls and texts to your number.|Calls out are not part of your plan.\n");
		text.append("reg.confirm.email.confirmed.otbonly=Your account is now confirmed for calls out to any phone.\n");
		text.append("reg.confirm.email.confirmed.inbonly=Your account is now confirmed for calls and texts to your number.\n");
		for (Map.Entry<String, String> entry : backend.extraConfig().entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		byte[] payload = gzip(text.toString().getBytes(UTF8));
		byte[] signature = hmac(signingKey(), payload);
		byte[] signed = new byte[signature.length + payload.length];
		System.arraycopy(signature, 0, signed, 0, signature.length);
		System.arraycopy(payload, 0, signed, signature.length, payload.length);
		return signed;
	}

	/** A plain page named after the path asked for (the host's name for its root). */
	private static byte[] helpPage(String host, String path) {
		String name = path.replaceFirst("^.*/", "").replaceFirst("\\.[^.]*$", "");
		if (name.isEmpty()) {
			name = host;
		}
		return ("<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>").getBytes(UTF8);
	}

	private static byte[] signingKey() {
		return System.getProperty("request.signing.key", "dialpoint-dev-signing-key").getBytes(UTF8);
	}

	/** Whether the request carries RequestSigner's X-Signature of its body. */
	private static boolean signed(HttpExchange x, byte[] body) {
		String header = x.getRequestHeaders().getFirst("X-Signature");
		if (header == null) {
			return false;
		}
		try {
			return MessageDigest.isEqual(hmac(signingKey(), body), Base64.getMimeDecoder().decode(header));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	static byte[] hmac(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An upload ticket's signature, under the backend's own secret. */
	String sign(String text) {
		return Base64.getEncoder().encodeToString(hmac(secret, text.getBytes(UTF8)));
	}

	// ---- sign-up -------------------------------------------------------------------------------

	/** A sip-reg-rq: a register creates the account the login then accepts. */
	private XmlElement signUp(XmlElement request) {
		XmlElement info = request.getChild("sip-reg-info");
		String type = request.attributes.get("type");
		if (!"register".equals(type) || info == null) {
			XmlElement answer = Xml.el("sip-reg-rs", "type", type, "status", "sip-reg-error");
			Xml.add(answer, Xml.text("sip-reg-error", "Unsupported request."));
			return answer;
		}
		String email = Xml.childText(info, "email");
		String password = Xml.childText(info, "pwd");
		XmlElement bad = Xml.el("sip-reg-info");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			Xml.add(bad, Xml.text("email", "Please enter a valid e-mail address."));
		}
		if (password == null || password.length() < 6) {
			Xml.add(bad, Xml.text("pwd", "The password needs at least 6 characters."));
		}
		if (!bad.children.isEmpty()) {
			XmlElement answer = Xml.el("sip-reg-rs", "type", "register", "status", "bad-fields");
			Xml.add(answer, Xml.text("sip-reg-error", "Please correct the marked fields."));
			answer.addChild(bad);
			return answer;
		}
		Store.Account account;
		synchronized (store) {
			if (store.byEmail(email) != null) {
				XmlElement answer = Xml.el("sip-reg-rs", "type", "register", "status", "email-exists");
				Xml.add(answer, Xml.text("sip-reg-error", "An account with this e-mail address exists already."));
				return answer;
			}
			account = store.newAccount();
			account.email = email;
			account.password = password;
			account.firstName = Xml.childText(info, "first-name");
			account.lastName = Xml.childText(info, "last-name");
			account.gender = Xml.childText(info, "ge");
			account.birthYear = Xml.childText(info, "ar");
			account.inboundSelected = Xml.isTrue(Xml.childText(info, "inb-selected"));
			account.outboundSelected = !"false".equals(Xml.childText(info, "otb-selected"));
			account.mustConfirm = backend.mustConfirm;
			account.buyPhone = backend.buyPhone;
			account.freeCredits = backend.freeCredits;
			account.countryCode = backend.country;
			backend.stanzas.sendConfirmation(account);
		}
		Backend.LOG.info("Signed up {} as {}", email, account.id);
		return Xml.el("sip-reg-rs", "type", "register", "status", "ok", "tktnId", account.id);
	}

	private void confirm(HttpExchange x, String query) throws IOException {
		String token = query == null ? null : URLDecoder.decode(query.replaceFirst("^token=", ""), "UTF-8");
		Store.Account account;
		synchronized (store) {
			account = token == null ? null : store.confirmations.remove(token);
			if (account != null) {
				account.emailValidated = true;
			}
		}
		if (account == null) {
			send(x, 404, "text/plain", "Unknown or used link.".getBytes(UTF8));
			return;
		}
		backend.stanzas.pushVCard(account);
		send(x, 200, "text/plain", ("Thank you, " + account.email + " is confirmed.").getBytes(UTF8));
	}

	// ---- ads -----------------------------------------------------------------------------------

	/**
	 * The answer to an ad request: a placeholder of the ad SDK stand-in stub.ad.vendor names
	 * (mopub unless set), native fields for native slots and an HTML banner otherwise.
	 */
	XmlElement adResult(XmlElement request) {
		String id = request.attributes.get("id");
		String adType = request.attributes.get("ad-type");
		String vendor = System.getProperty("stub.ad.vendor", "mopub");
		boolean nativeAd = "native".equals(adType);
		XmlElement ad = Xml.el("ad", "type", "result", "id", id, "ad-type", adType, "vendor", vendor, "tag", "stub",
				"eCPM", "1.0", "sizes", nativeAd ? "320x100" : "320x50", "expires-in", "1800", "render-type",
				nativeAd ? "native" : null);
		if (nativeAd) {
			XmlElement fields = Xml.add(ad, Xml.el("fields"));
			Xml.add(fields, Xml.text("title-text", "Placeholder ad"));
			Xml.add(fields, Xml.text("subtitle-text", "Served by the " + vendor + " stand-in"));
			Xml.add(fields, Xml.text("corner-text", "Ad"));
			Xml.add(fields, Xml.text("action-url", "http://content.example/ad/" + id));
			Xml.add(fields, Xml.text("bg-color", "0xEEEEEE"));
		} else {
			ad.text = "<html><body>Placeholder ad of the " + vendor + " stand-in</body></html>";
		}
		synchronized (store) {
			store.ads.put(id, vendor);
		}
		return ad;
	}

	// ---- short links, media --------------------------------------------------------------------

	private void shorten(HttpExchange x, byte[] body) throws IOException {
		if (!signed(x, body)) {
			send(x, 403, "text/plain", "bad signature".getBytes(UTF8));
			return;
		}
		String latitude = "0";
		String longitude = "0";
		for (String line : new String(body, UTF8).split("\n")) {
			if (line.startsWith("latitude=")) {
				latitude = line.substring(9).trim();
			} else if (line.startsWith("longitude=")) {
				longitude = line.substring(10).trim();
			}
		}
		String code = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE, 36).substring(0, 8);
		synchronized (store) {
			store.shortLinks.put(code, latitude + "," + longitude);
		}
		send(x, 200, "text/plain", ("http://shortlink.example/" + code).getBytes(UTF8));
	}

	/** PUT with a ticket's signature and the body's MD5 stores the file; GET serves it. */
	private void media(HttpExchange x, String id, String method, byte[] body) throws IOException {
		if (method.equals("PUT")) {
			String[] ticket;
			synchronized (store) {
				ticket = store.tickets.get(id);
			}
			String authorization = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
			String md5;
			try {
				md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			if (ticket == null || !authorization.endsWith(":" + ticket[0])) {
				send(x, 403, "text/plain", "no ticket".getBytes(UTF8));
				return;
			}
			if (ticket[1] != null && !ticket[1].equals(md5)) {
				send(x, 400, "text/plain", "Content-MD5 does not match".getBytes(UTF8));
				return;
			}
			synchronized (store) {
				store.tickets.remove(id);
				store.media.put(id, body);
			}
			send(x, 200, "text/plain", new byte[0]);
			return;
		}
		byte[] data;
		String mime;
		synchronized (store) {
			data = store.media.get(id);
		}
		mime = id.endsWith(".mp4") ? "video/mp4" : id.endsWith(".png") ? "image/png" : id.endsWith(".jpg") ? "image/jpeg"
				: "application/octet-stream";
		send(x, data == null ? 404 : 200, mime, data == null ? new byte[0] : data);
	}

	static String extension(String mime) {
		return mime.equals("image/jpeg") ? ".jpg" : mime.equals("image/png") ? ".png" : mime.startsWith("video/") ? ".mp4"
				: mime.startsWith("audio/") ? ".audio" : "";
	}

	// ---- plumbing ------------------------------------------------------------------------------

	private static void sendXml(HttpExchange x, XmlElement xml) throws IOException {
		send(x, 200, "text/xml; charset=utf-8", xml.toString().getBytes(UTF8));
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = x.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	static String httpDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) >= 0; ) {
			bytes.write(chunk, 0, n);
		}
		return bytes.toByteArray();
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}

	/** Unpacks gzip data; anything else is returned as it is. */
	static byte[] gunzip(byte[] data) throws IOException {
		if (data.length < 2 || (data[0] & 0xFF) != 0x1F || (data[1] & 0xFF) != 0x8B) {
			return data;
		}
		return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
	}
}
