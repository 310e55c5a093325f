// Part of the stand-in for the app's own backend (see Backend): store purchases the app reports
// (the kmvp-p "j" request, and Google accounts' premium "purchase"). A purchase counts only with a
// receipt the Google Play billing stand-in (com.android.vending.billing.InAppBillingService, in
// this run's process) signed: the signature is checked against that stand-in's store key, the
// payload must be one this backend handed out for the product, and each order counts once (sent
// again, as the app replays purchases it has not consumed, it is accepted without counting
// twice). Then the product is applied: credits, a number, no ads, a calling plan or a Google
// account's premium.
package stubserver;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.XmlElement;

/** Checks and applies purchases. */
final class Billing {
	private static final String STORE = "com.android.vending.billing.InAppBillingService";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** How long a calling plan runs. */
	static final int PLAN_DAYS = 30;

	private final Backend backend;
	private final Store store;

	Billing(Backend backend) {
		this.backend = backend;
		this.store = backend.store;
	}

	/** Applies the purchase in the request; null when done, else why it was refused. */
	String purchase(Store.Account a, XmlElement request) {
		String sku = Xml.childText(request, "i");
		String signature = Xml.childText(request, "gs");
		String data;
		try {
			data = new String(Base64.getMimeDecoder().decode(String.valueOf(Xml.childText(request, "gsd"))), UTF8);
		} catch (IllegalArgumentException e) {
			return "unreadable purchase data";
		}
		PublicKey key = storeKey();
		if (key == null) {
			return "no purchase was made in this run's store";
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes(UTF8));
			if (signature == null || !verifier.verify(Base64.getMimeDecoder().decode(signature))) {
				return "bad signature";
			}
		} catch (GeneralSecurityException e) {
			return "bad signature";
		} catch (IllegalArgumentException e) {
			return "bad signature";
		}
		String productId = field(data, "productId");
		String orderId = field(data, "orderId");
		String payload = field(data, "developerPayload");
		if (!"0".equals(number(data, "purchaseState"))) {
			return "not purchased";
		}
		if (productId == null || !productId.equals(sku)) {
			return "receipt is for another product";
		}
		Store.Account number = null;
		synchronized (store) {
			Store.Product product = store.product(productId);
			if (product == null) {
				return "unknown product";
			}
			if (orderId != null && store.orders.contains(orderId)) {
				// sent again (the app replays purchases it has not consumed yet): accepted, counted once
				return null;
			}
			if (payload == null || !productId.equals(a.payloads.get(payload))) {
				return "payload was not handed out for this product";
			}
			if (orderId == null) {
				return "no order id";
			}
			store.orders.add(orderId);
			a.payloads.remove(payload);
			if (product.group.equals("pdid")) {
				// a number of its own: the first free one of the default area code
				List<String> free = store.freeNumbers(backend.defaultAreaCode, 1);
				if (!free.isEmpty() && a.number == null) {
					a.number = free.get(0);
					number = a;
				}
			} else if (product.group.equals("ads")) {
				a.hostedRoute = false;
			} else if (Premium.isPremium(product)) {
				Premium.grant(a, product);
			} else if (product.group.startsWith("call-subs")) {
				a.plans.put(productId, System.currentTimeMillis() + PLAN_DAYS * 86400000L);
			} else {
				a.paidCredits += product.credits;
			}
		}
		if (number != null) {
			Backend.LOG.info("{} bought number {}", a.email, a.number);
		}
		return null;
	}

	/** The public key of the billing stand-in's store, when a purchase made one in this process. */
	private static PublicKey storeKey() {
		try {
			Class<?> service = Class.forName(STORE, true, Billing.class.getClassLoader());
			Field field = service.getDeclaredField("signingKey");
			field.setAccessible(true);
			KeyPair pair;
			synchronized (service) {
				pair = (KeyPair) field.get(null);
			}
			return pair == null ? null : pair.getPublic();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (LinkageError e) {
			return null;
		} catch (ReflectiveOperationException e) {
			Backend.LOG.warn("Cannot read the billing stand-in's key", e);
			return null;
		}
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	private static String number(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
		return m.find() ? m.group(1) : null;
	}
}
