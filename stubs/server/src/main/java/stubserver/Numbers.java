// Part of the stand-in for the app's own backend (see Backend): the forms a number takes in what
// the app sends ("+12125550100", "2125550100", "12125550100@voxaro.example", "tel:...").
package stubserver;

/** Phone number and address helpers. */
final class Numbers {
	private Numbers() {
	}

	/** The local part of an address: without "xmpp:", "tel:", "@host" and "/resource". */
	static String local(String address) {
		if (address == null) {
			return null;
		}
		String s = address.trim();
		for (String scheme : new String[] {"xmpp:", "tel:", "sms:", "smsto:"}) {
			if (s.startsWith(scheme)) {
				s = s.substring(scheme.length());
			}
		}
		int slash = s.indexOf('/');
		if (slash >= 0) {
			s = s.substring(0, slash);
		}
		int at = s.indexOf('@');
		return at >= 0 ? s.substring(0, at) : s;
	}

	static String digits(String s) {
		StringBuilder digits = new StringBuilder();
		for (char c : String.valueOf(s).toCharArray()) {
			if (c >= '0' && c <= '9') {
				digits.append(c);
			}
		}
		return digits.toString();
	}

	/** A phone number: 10 to 15 digits, with nothing but punctuation around them. */
	static boolean isPhone(String address) {
		String local = local(address);
		if (local == null || !local.matches("[+0-9 ()./-]+")) {
			return false;
		}
		int n = digits(local).length();
		return n >= 10 && n <= 15;
	}

	/** The E.164 form; ten digits are taken as a North American number. */
	static String e164(String address) {
		String local = local(address);
		String digits = digits(local);
		if (digits.length() == 10 && !local.trim().startsWith("+")) {
			return "+1" + digits;
		}
		return "+" + digits;
	}

	static boolean same(String a, String b) {
		return a != null && b != null && isPhone(a) && isPhone(b) && e164(a).equals(e164(b));
	}

	/** The address the app uses for a number of the service. */
	static String address(String number) {
		return e164(number) + "@" + Store.DOMAIN;
	}
}
