/*
 * One typed way to reach a contact. The value is a string for Jid, Facebook and Email points, and
 * a PhoneNumber for Phone and GUID points. The type decides how the value is cast and read, so a
 * value of the wrong class for its type fails with a ClassCastException. Points sort by type
 * ordinal, then by normalized value, through one shared static comparator.
 */
package unnamed;

import java.util.Comparator;
import java.util.UUID;

public final class ContactPoint implements Comparable {

	private final ContactPointType type;
	private final Object value;

	private final Contact contact;
	private static Comparator ordering;

	@Override
	public final int compareTo(Object o1) {
		ContactPoint other = (ContactPoint) o1;

		return ordering.compare(this, other);
	}

	static {
		ordering = new Comparator() {
			
			@Override
			public final int compare(Object object, Object object1) {
				ContactPoint cp1 = (ContactPoint) object;
				ContactPoint cp2 = (ContactPoint) object1;
				ContactPointType st1 = cp1.getType();
				ContactPointType st2 = cp2.getType();
				// Type order follows ContactPointType ordinals, so GUID sorts before Jid,
				// Facebook, Phone and Email; reordering that enum changes the sort.
				int b = st1.ordinal() - st2.ordinal();

				if (b == 0) {
					String rawNumber1 = cp1.getNormalizedValue();
					String rawNumber2 = cp2.getNormalizedValue();

					// Identical references, including both null, compare equal, and a null value
					// sorts first; Email points, whose normalized value is always null, therefore
					// tie with each other.
					if (rawNumber1 == rawNumber2) {
						b = 0;
					} else if (rawNumber1 == null) {
						b = -1;
					} else if (rawNumber2 == null) {
						b = 1;
					} else {
						b = rawNumber1.compareToIgnoreCase(rawNumber2);
					}
				}

				return b;
			}
		};
	}

	public ContactPoint(Contact contact2, Object value2, ContactPointType type2) {
		this.contact = contact2;
		this.type = type2;
		this.value = value2;
		UUID.randomUUID().toString();
	}

	public final Object getValue() {
		return this.value;
	}

	public final ContactPointType getType() {
		return this.type;
	}

	public final Contact getContact() {
		return this.contact;
	}

	/**
	 * Exact, case-sensitive comparison with the normalized value, so an Email point never matches.
	 */
	public final boolean matches(String b) {
		boolean result = false;

		if (b != null) {
			String value = getNormalizedValue();

			if (value != null) {
				result = b.equals(value);
			}
		}

		return result;
	}

	public final boolean hasValidPhone() {
		boolean result = false;

		if (this.type == ContactPointType.Phone) {
			PhoneNumber pn = (PhoneNumber) this.value;

			String number = pn.getRawNumber();

			result = StringUtils.isPhoneNumber(number);
		}

		return result;
	}

	public final String getNormalizedValue() {
		String result;
		// Phones pass through MessageUtils.normalizeNumber, GUIDs come from getGuid, and Email
		// points yield null.
		if (this.type == ContactPointType.Jid || this.type == ContactPointType.Facebook) {
			result = (String) this.value;
		} else {
			if (this.type == ContactPointType.Phone) {
				result = MessageUtils.normalizeNumber(((PhoneNumber) this.value).getRawNumber());
			} else {
				if (this.type == ContactPointType.GUID) {
					result = ((PhoneNumber) this.value).getGuid();
				} else {
					result = null;
				}
			}
		}

		return result;
	}

	public final String getFormattedValue() {
		String result;
		// Same split by type as getNormalizedValue, but phones use formatNumber(true).
		if (this.type == ContactPointType.Jid || this.type == ContactPointType.Facebook) {
			result = (String) this.value;
		} else {
			if (this.type == ContactPointType.Phone) {
				result = ((PhoneNumber) this.value).formatNumber(true);
			} else {
				if (this.type == ContactPointType.GUID) {
					result = ((PhoneNumber) this.value).getGuid();
				} else {
					result = null;
				}
			}
		}

		return result;
	}

	public final String getEmail() {
		// Jid points count as email here, as they do in supports(Email).
		return this.type == ContactPointType.Jid || this.type == ContactPointType.Email ? (String) this.value : null;
	}

	public final PhoneNumber getPhoneNumber() {
		return this.type == ContactPointType.Phone || this.type == ContactPointType.GUID ? (PhoneNumber) this.value
				: null;
	}

	public final boolean sameAs(ContactPoint data2) {
		boolean res = false;

		// Jid and Facebook points must also belong to an equal contact; Phone, Email and GUID
		// points need only equal values, so the same number on two contacts counts as the same.
		if (data2 != null && this.type == data2.type) {
			if (this.type != ContactPointType.Phone && this.type != ContactPointType.Email
					&& this.type != ContactPointType.GUID) {
				if (this.value.equals(data2.value) && this.contact.equals(data2.contact)) {
					res = true;
				}
			} else {
				res = this.value.equals(data2.value);
			}
		}

		return res;
	}

	@Override
	public final int hashCode() {
		// Depends on the value alone, so points with equal values share a hash whatever their type
		// or contact.
		return this.value == null ? 0 : this.value.hashCode();
	}

	@Override
	public final String toString() {
		return "cp:" + this.value;
	}

	public final boolean supports(ContactAction action) {
		boolean res = false;
		// Example: a Phone point supports Chat, Location, SMS, Call and Any, and Invite only when
		// isValid holds; a GUID point is refused for Invite and Email. GTalkSMS is decided by
		// ActivityThemer.isSmsTalkHost on the normalized value.
		switch (action) {
		case Invite:
			if (this.type == ContactPointType.Jid
					|| this.type == ContactPointType.Facebook
					|| this.type == ContactPointType.Phone
					|| this.type == ContactPointType.Email) {
				res = true;
				if (this.type == ContactPointType.Phone) {
					PhoneNumber pn = (PhoneNumber) this.value;
					res = pn.isValid();
				}
			}
			break;
		case Any:
			res = true;
			break;
		case SMS:
			res = this.type == ContactPointType.Phone
					|| this.type == ContactPointType.GUID;
			break;
		case GTalkSMS:
			res = ActivityThemer.isSmsTalkHost(getNormalizedValue());
			break;
		case Call:
			res = this.type != ContactPointType.Email;
			break;
		case Email:
			res = this.type == ContactPointType.Email
					|| this.type == ContactPointType.Jid;
			
			break;
		case Location:
		case Chat:
			res = this.type == ContactPointType.Jid
					|| this.type == ContactPointType.Facebook
					|| this.type == ContactPointType.Phone
					|| this.type == ContactPointType.GUID;
			break;
		}

		return res;
	}

}
