// Part of the stand-in for the app's own backend (see Backend): everything it keeps, in memory, as
// clients and tests gave it. All reads and writes hold the store's lock.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/** Accounts, numbers, messages, groups, calls, voicemails, credits and what went out. */
public final class Store {
	/** Host of every account's jid and of the numbers' addresses. */
	static final String DOMAIN = "voxaro.example";

	/** One account of the service. */
	public static final class Account {
		public final String id;
		/** A test may set it before the account signs in (the app's test menu shows for test guids). */
		public String guid;
		public String email;
		public String password;
		public String firstName;
		public String lastName;
		public String gender;
		public String birthYear;
		public String fbId;
		/** The account's own number (E.164), null until one is chosen or bought. */
		public String number;
		/** The user's own phone, once verified by SMS code. */
		public String verifiedPhone;
		public boolean emailValidated;
		public boolean mustConfirm;
		public boolean buyPhone;
		public boolean smsValidated;
		public boolean fbValidated;
		/** "true", "inactive" or "hold". */
		public String mainValidated = "true";
		/** Ads are shown while true. */
		public boolean hostedRoute = true;
		public boolean inboundSelected;
		public boolean outboundSelected = true;
		public String countryCode = "US";
		public double paidCredits;
		public double freeCredits;
		/** Calling plans held: the sku of each call-subs product bought, with when it ends (ms). */
		public final Map<String, Long> plans = new LinkedHashMap<String, Long>();
		/** Premium of a Google account: when premium, no ads and supporter end (ms, 0 never held). */
		public long premiumUntil, noAdsUntil, supportUntil;
		/** The free-trial code handed out to the account, and whether its trial was taken. */
		String trialCode;
		public boolean trialUsed;
		/** Roster items by jid. */
		final Map<String, Map<String, String>> roster = new LinkedHashMap<String, Map<String, String>>();
		/** Message copies of this account, oldest first. */
		final List<Copy> messages = new ArrayList<Copy>();
		final List<CallEntry> calls = new ArrayList<CallEntry>();
		final List<Voicemail> voicemails = new ArrayList<Voicemail>();
		/** Purchase payloads handed out for the store ("n@s"), with the product each is for. */
		final Map<String, String> payloads = new HashMap<String, String>();
		/** The last address book the app sent, as ab-batch elements. */
		public final List<String> addressBook = new ArrayList<String>();
		String pendingCode;
		String pendingPhone;
		/** Last state the app reported with update (active, limited, background). */
		public String state;
		/** Keep-alive interval in seconds the app last announced (login or update), null before. */
		public String keepAlive;

		Account(String id) {
			this.id = id;
			this.guid = UUID.randomUUID().toString();
		}

		/** The bare jid the account is bound to; a Google sign-in is bound under the address it signs in with instead. */
		public String jid() {
			return guid + "@" + DOMAIN;
		}

		public String name() {
			String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
			return name.isEmpty() ? (number != null ? number : email) : name;
		}

		public double credits() {
			return paidCredits + freeCredits;
		}
	}

	/** One message as one account sees it. */
	public static final class Copy {
		public final String id;
		public final String from;
		public final String to;
		public final String groupId;
		public final String body;
		public final long timestamp;
		public final boolean outgoing;
		public final String remoteName;
		public final boolean invite;
		public boolean unread;

		Copy(String id, String from, String to, String groupId, String body, long timestamp, boolean outgoing,
				String remoteName, boolean invite) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.groupId = groupId;
			this.body = body;
			this.timestamp = timestamp;
			this.outgoing = outgoing;
			this.remoteName = remoteName;
			this.invite = invite;
			this.unread = !outgoing;
		}

		/** The other end: the group, or the number written to or from. */
		public String remote() {
			return groupId != null ? "group-" + groupId : outgoing ? to : from;
		}
	}

	/** A group conversation. */
	public static final class Group {
		public final String id;
		public String name;
		public String avatar;
		public String adminGuid;
		public final List<Member> members = new ArrayList<Member>();

		Group(String id) {
			this.id = id;
		}

		Member member(String number) {
			for (Member member : members) {
				if (Numbers.same(member.number, number)) {
					return member;
				}
			}
			return null;
		}
	}

	/** A group member: an account ("tktn") or an outside phone ("external"). */
	public static final class Member {
		public final String number;
		public final String name;
		public final int priority;
		/** Null for an outside phone. */
		public final Account account;

		Member(String number, String name, int priority, Account account) {
			this.number = number;
			this.name = name;
			this.priority = priority;
			this.account = account;
		}
	}

	/** An entry of an account's call log. */
	public static final class CallEntry {
		/** The call's guid, under which the app keeps the call it placed or took. */
		public final String id;
		public final long timestamp;
		public final boolean incoming;
		public final String from;
		public final String to;
		public final long seconds;
		public final boolean missed;
		public final String remoteName;
		/** When the entry was made (Store.tick); a sync sends the entries made after its cutoff. */
		public final long version;
		public boolean unread;

		CallEntry(String id, long version, long timestamp, boolean incoming, String from, String to, long seconds, boolean missed,
				String remoteName) {
			this.id = id;
			this.version = version;
			this.timestamp = timestamp;
			this.incoming = incoming;
			this.from = from;
			this.to = to;
			this.seconds = seconds;
			this.missed = missed;
			this.remoteName = remoteName;
			this.unread = missed;
		}
	}

	/** A voicemail left for an account; its audio is served over HTTP. */
	public static final class Voicemail {
		public final String id = UUID.randomUUID().toString();
		public final long timestamp;
		public final String from;
		public final int seconds;
		public final String remoteName;
		public final byte[] audio;
		public boolean unread = true;

		Voicemail(long timestamp, String from, int seconds, String remoteName, byte[] audio) {
			this.timestamp = timestamp;
			this.from = from;
			this.seconds = seconds;
			this.remoteName = remoteName;
			this.audio = audio;
		}
	}

	/** Something the backend sent out of the service: an e-mail, or an SMS to an outside phone. */
	public static final class Outgoing {
		public final String kind;
		public final String to;
		public final String from;
		public final String text;
		public final long timestamp = System.currentTimeMillis();

		Outgoing(String kind, String to, String from, String text) {
			this.kind = kind;
			this.to = to;
			this.from = from;
			this.text = text;
		}

		@Override
		public String toString() {
			return kind + " to " + to + ": " + text;
		}
	}

	/** An item of the credits catalogue; a purchase of it adds credits, a number or removes ads. */
	public static final class Product {
		public final String sku;
		public final String group;
		public final String name;
		public final String price;
		public final double credits;
		/** The heading an offer shows under, or null. */
		public final String givenName;

		Product(String sku, String group, String name, String price, double credits, String givenName) {
			this.sku = sku;
			this.group = group;
			this.name = name;
			this.price = price;
			this.credits = credits;
			this.givenName = givenName;
		}
	}

	private final AtomicLong lastId = new AtomicLong(100000);
	private long lastTick;
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	/** Numbers of the outside world a message may go to, besides the accounts' own. */
	final Set<String> outsidePhones = new HashSet<String>();
	final List<Outgoing> outbox = new ArrayList<Outgoing>();
	final List<Product> catalogue = new ArrayList<Product>();
	/** Orders already credited, so that a receipt counts once. */
	final Set<String> orders = new HashSet<String>();
	/** Area code to location, from the app's area_codes.csv. */
	final Map<String, String> areaCodes = new LinkedHashMap<String, String>();
	/** Ads served, by id, and the reports the app made. */
	final Map<String, String> ads = new LinkedHashMap<String, String>();
	final List<String> adReports = new ArrayList<String>();
	/** Tracking events the app sent, over HTTP or the connection, as the XML it sent. */
	final List<String> events = new ArrayList<String>();
	/** Uploaded media by id, and the tickets handed out for uploads still to come. */
	final Map<String, byte[]> media = new HashMap<String, byte[]>();
	final Map<String, String[]> tickets = new HashMap<String, String[]>();
	/** Short link codes to "lat,lon". */
	final Map<String, String> shortLinks = new HashMap<String, String>();
	/** Email confirmation tokens to accounts. */
	final Map<String, Account> confirmations = new HashMap<String, Account>();

	/**
	 * A time stamp (ms) later than every one given before, so that a sync after a cutoff finds
	 * what was kept after it even when the clock stands still (as Robolectric's does).
	 */
	synchronized long tick() {
		lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
		return lastTick;
	}

	/** The latest time stamp given: the cutoff for the next sync. */
	synchronized long lastTick() {
		return Math.max(lastTick, 1);
	}

	String nextId() {
		return Long.toString(lastId.incrementAndGet());
	}

	Account newAccount() {
		Account account = new Account(nextId());
		accounts.put(account.id, account);
		return account;
	}

	Account byEmail(String email) {
		for (Account account : accounts.values()) {
			if (account.email != null && account.email.equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	Account byFacebook(String fbId) {
		for (Account account : accounts.values()) {
			if (fbId != null && fbId.equals(account.fbId)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * The account with this number or guid, in any of the forms the app writes them, or with this
	 * e-mail address (the address a Google account is bound under).
	 */
	Account byAddress(String address) {
		String local = Numbers.local(address);
		String bare = String.valueOf(address).replaceFirst("/.*", "");
		for (Account account : accounts.values()) {
			if (account.guid.equalsIgnoreCase(local) || account.number != null && Numbers.same(account.number, local)
					|| account.email != null && account.email.equalsIgnoreCase(bare)) {
				return account;
			}
		}
		return null;
	}

	boolean numberTaken(String number) {
		return byAddress(number) != null;
	}

	/** Free numbers of an area code: the 555-01xx range, which is kept for fiction. */
	List<String> freeNumbers(String areaCode, int max) {
		List<String> free = new ArrayList<String>();
		for (int i = 0; i < 100 && free.size() < max; i++) {
			String number = String.format("+1%s55501%02d", areaCode, i);
			if (!numberTaken(number)) {
				free.add(number);
			}
		}
		return free;
	}

	void loadAreaCodes(File csv) {
		if (!csv.isFile()) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(csv), "UTF-8"));
			try {
				for (String line; (line = in.readLine()) != null; ) {
					String[] cells = line.replace("\"", "").split(",");
					if (cells.length >= 3 && "US".equals(cells.length > 3 ? cells[3] : "US")) {
						areaCodes.put(cells[0].trim(), cells[2].trim() + ", " + cells[1].trim());
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Backend.LOG.warn("Cannot read area codes from {}", csv, e);
		}
	}

	Product product(String sku) {
		for (Product product : catalogue) {
			if (product.sku.equals(sku)) {
				return product;
			}
		}
		return null;
	}

	/**
	 * Reads the catalogue from "sku|group|name|price|credits[|given name]" entries separated by ';'.
	 */
	void loadCatalogue(String spec) {
		catalogue.clear();
		for (String entry : spec.split(";")) {
			String[] f = entry.trim().split("\\|");
			if (f.length == 5 || f.length == 6) {
				catalogue.add(new Product(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), Double.parseDouble(f[4].trim()),
						f.length == 6 ? f[5].trim() : null));
			}
		}
	}
}
