// Part of the stand-in for the app's own backend (see Backend): premium of the older (Google)
// accounts, the namespace http://www.elderix.com/app/premium the app's PurchaseReporter speaks:
// the price list (the catalogue's groups premium, noads and support) with a free-trial code while
// the account has not had its trial, the payload a store purchase must carry, purchases (receipts
// checked as Billing checks them), trial and promotion codes (only the trial code handed out
// counts), and the expirations the account holds. Expirations go out in Apple seconds (since
// 2001-01-01), as the app counts them, all 0 when nothing is held.
package stubserver;

import java.util.UUID;

import unnamed.XmlElement;

/** Answers the premium requests of Google accounts. */
final class Premium {
	static final String NS = "http://www.elderix.com/app/premium";
	/** How long a bought grant and the free trial run. */
	static final long YEAR = 365 * 86400000L, TRIAL = 14 * 86400000L;
	/** 2001-01-01 UTC in Unix milliseconds. */
	private static final long APPLE_EPOCH = 978307200000L;

	private final Backend backend;
	private final Store store;

	Premium(Backend backend) {
		this.backend = backend;
		this.store = backend.store;
	}

	/** The answer to a premium request, or an error iq. */
	XmlElement answer(Framed.Stream from, XmlElement iq, XmlElement q) {
		Store.Account a = from.account;
		String device = Xml.childText(q, "d");
		if (q.name.equals("price-list")) {
			XmlElement list = Xml.el("price-list", "xmlns", NS);
			synchronized (store) {
				for (Store.Product p : store.catalogue) {
					if (isPremium(p)) {
						XmlElement g = Xml.add(list, Xml.el("g"));
						Xml.add(g, Xml.text("dn", p.name));
						Xml.add(g, Xml.text("id", p.sku));
						Xml.add(g, Xml.text("p", p.price));
						Xml.add(g, Xml.text("m", "false"));
						Xml.add(g, Xml.text("g", p.group));
						Xml.add(list, Xml.text("price", p.price, "g", p.group));
					}
				}
				if (!a.trialUsed) {
					if (a.trialCode == null) {
						a.trialCode = "trial-" + UUID.randomUUID();
					}
					Xml.add(list, Xml.text("trial", a.trialCode));
				}
			}
			return list;
		}
		if (q.name.equals("payload")) {
			String sku = Xml.childText(q, "i");
			synchronized (store) {
				Store.Product p = store.product(sku);
				if (p == null || !isPremium(p)) {
					return backend.stanzas.errorIq(from, iq, "item-not-found", "Unknown product " + sku);
				}
				String payload = UUID.randomUUID() + "@" + a.id;
				a.payloads.put(payload, sku);
				XmlElement answer = Xml.el("payload", "xmlns", NS);
				Xml.add(answer, Xml.text("i", sku));
				Xml.add(answer, Xml.text("p", payload));
				return answer;
			}
		}
		if (q.name.equals("purchase")) {
			String refused = backend.billing.purchase(a, q);
			if (refused != null) {
				Backend.LOG.info("Premium purchase of {} refused: {}", Xml.childText(q, "i"), refused);
				return backend.stanzas.errorIq(from, iq, "not-acceptable", refused);
			}
			return expirations(a, device);
		}
		if (q.name.equals("trial")) {
			String code = Xml.childText(q, "c");
			synchronized (store) {
				if (a.trialUsed || code == null || !code.equals(a.trialCode)) {
					Backend.LOG.info("Code {} refused", code);
					return backend.stanzas.errorIq(from, iq, "not-acceptable", "Unknown or used code");
				}
				a.trialUsed = true;
				a.premiumUntil = Math.max(a.premiumUntil, System.currentTimeMillis()) + TRIAL;
			}
			return expirations(a, device);
		}
		if (q.name.equals("subscription")) {
			return expirations(a, device);
		}
		return null;
	}

	static boolean isPremium(Store.Product p) {
		return p.group.equals("premium") || p.group.equals("noads") || p.group.equals("support");
	}

	/** Applies a premium product bought: a year more of it. */
	static void grant(Store.Account a, Store.Product p) {
		long now = System.currentTimeMillis();
		if (p.group.equals("premium")) {
			a.premiumUntil = Math.max(a.premiumUntil, now) + YEAR;
		} else if (p.group.equals("noads")) {
			a.noAdsUntil = Math.max(a.noAdsUntil, now) + YEAR;
		} else {
			a.supportUntil = Math.max(a.supportUntil, now) + YEAR;
		}
	}

	/** The expirations the account holds for this device, signed by the backend. */
	private XmlElement expirations(Store.Account a, String device) {
		String e, n, s;
		synchronized (store) {
			e = apple(a.premiumUntil);
			n = apple(a.noAdsUntil);
			s = apple(a.supportUntil);
		}
		String marker = a.id;
		return Xml.el("expirations", "xmlns", NS, "e", e, "a", n, "s", s, "d", device, "k", marker, "z",
				backend.web.sign(device + "|" + marker + "|" + e + "|" + n + "|" + s));
	}

	private static String apple(long millis) {
		return millis <= 0 ? "0" : String.valueOf((millis - APPLE_EPOCH) / 1000);
	}
}
